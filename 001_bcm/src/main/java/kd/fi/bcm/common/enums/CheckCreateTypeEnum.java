package kd.fi.bcm.common.enums;

/**
 * How an intercompany reconciliation record was created (createtype).
 */
public enum CheckCreateTypeEnum {
    CHECK_CREATE("1"),
    CHECKADJUST_CREATE("2");

    /**
     * The same text is reached through this field and getValue.
     */
    public final String value;

    CheckCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
