/*
 * Immutable value for one outline node: its type, dimension number, node number and id. toString
 * gives "dimension@number", such as Account@Cash for a member, while a dimension node reads
 * Account@Account.
 */
package kd.fi.bcm.computing.datasource;

import kd.bos.olap.metadata.MetadataTypes;

/**
 * 大纲中的一个节点：维度或成员。
 */
public class OutlineNode {

    private final MetadataTypes nodeType;

    private final String dimensionNumber;

    private final String number;

    private final long id;

    public OutlineNode(MetadataTypes nodeType, String dimensionNumber, String number, long id) {
        this.nodeType = nodeType;
        this.dimensionNumber = dimensionNumber;
        this.number = number;
        this.id = id;
    }

    public MetadataTypes getNodeType() {
        return nodeType;
    }

    public String getNumber() {
        return number;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return dimensionNumber + "@" + number;
    }
}
