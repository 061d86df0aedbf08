/*
 * Marks an outline node as belonging to the extension dimension; it adds nothing to OutlineNode.
 */
package kd.fi.bcm.computing.datasource;

import kd.bos.olap.metadata.MetadataTypes;

/**
 * 大纲中的拓展维度节点：拓展维度本身或其字段。
 */
public class ExtOutlineNode extends OutlineNode {

    public ExtOutlineNode(MetadataTypes nodeType, String dimensionNumber, String number, long id) {
        super(nodeType, dimensionNumber, number, id);
    }
}
