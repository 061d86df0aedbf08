package kd.fi.bcm.common.enums;

/**
 * Role of an entry in a linkage mapping (linkagetype).
 */
public enum LinkageTypeEnum {
    /**
     * Stored as the text "1" and "2", not as the constant names.
     */
    SOURCE("1"),
    TARGET("2");

    private final String value;

    LinkageTypeEnum(String value) {
        this.value = value;
    }

    public String getIndex() {
        return value;
    }
}
