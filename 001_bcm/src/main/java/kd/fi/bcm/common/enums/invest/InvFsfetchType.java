package kd.fi.bcm.common.enums.invest;

/**
 * Which parent an ownership fetch resolves a relation to.
 */
public enum InvFsfetchType {
    /**
     * Codes are text "1" and "2"; compare with getCode, not by ordinal.
     */
    DIRECT_SUPER("1"),
    COMMON_PARENT("2");

    private final String value;

    InvFsfetchType(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }
}
