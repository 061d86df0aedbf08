package kd.fi.bcm.common.enums.chkcheck;

/**
 * Result of a check formula (chkresulttype).
 */
public enum ChkResultTypeEnum {
    /**
     * Codes start at 1; each code equals the ordinal plus one.
     */
    PASS(1),
    UNPASS(2),
    FORCEPASS(3);

    private final int value;

    ChkResultTypeEnum(int value) {
        this.value = value;
    }

    public int getIndex() {
        return value;
    }
}
