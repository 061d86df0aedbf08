// Stand-in for the host platform's OLAP metadata node kinds.
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Dimension,
    Member
}
