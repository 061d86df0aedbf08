// Stand-in for the host platform's OLAP metadata builder that gives a cell set's members as their
// numbers (strings).
package kd.bos.olap.metadata;

public final class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }

    /** The key a cell set holds for a member of a dimension: its number. */
    public String build(String dimension, String member) {
        return member;
    }
}
