package kd.fi.bcm.common.enums;

/**
 * Balance control of an adjustment (balancetype): debit equals credit overall, per org, or no control.
 */
public enum BalanceTypeEnum {
    BALANCE(1),
    UNBALANCE(2),
    BALANCEWITHORG(3);

    private final int index;

    BalanceTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** The constant of a stored value; null for an unknown one. */
    public static BalanceTypeEnum getEnumByIndex(int value) {
        // Matches by int. 0 or any value outside 1 to 3 gives null, which callers must check.
        for (BalanceTypeEnum e : values()) {
            if (e.index == value) {
                return e;
            }
        }
        return null;
    }
}
