package kd.fi.bcm.common.enums.adjust;

/**
 * Business kinds of an adjustment-to-source mapping (biztype).
 */
public enum LinkAdjustMappingEnum {
    /**
     * The stored biztype is the text "1"; compare by getBizType, not by ordinal.
     */
    CHECK_RECORD("1");

    private final String value;

    LinkAdjustMappingEnum(String value) {
        this.value = value;
    }

    public String getBizType() {
        return value;
    }
}
