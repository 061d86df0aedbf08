package kd.fi.bcm.common.enums;

/**
 * Confirmation status of a reconciliation record.
 */
public enum CheckStatusEnum {
    /**
     * Codes are texts, so compare them with equals.
     */
    UNCONFIRM("0"),
    CONFIRMED("1");

    public final String value;

    CheckStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
