package kd.fi.bcm.common.enums.adjust;

/**
 * How linkage entries of an adjustment are made (linkcreatetype).
 */
public enum AdjustLinkCreateEnum {
    COMMONADJUST("0"),
    MANUALCREATEADJUST("1"),
    AUTOCREATEADJUST("2");

    private final String value;

    AdjustLinkCreateEnum(String value) {
        this.value = value;
    }

    /**
     * Named getStatus, though it returns the linkcreatetype code.
     */
    public String getStatus() {
        return value;
    }
}
