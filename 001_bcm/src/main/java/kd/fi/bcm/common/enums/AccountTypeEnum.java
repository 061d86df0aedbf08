package kd.fi.bcm.common.enums;

/**
 * Type of an account member (accounttype): balance-sheet kinds, profit and loss, cash flow, off-book.
 */
public enum AccountTypeEnum {
    ASSET("1"),
    DEBT("2"),
    RIGHTS("3"),
    LOSS("4"),
    CASHFLOW("5"),
    UNFINNANCE("6"),
    OTHERS("7");

    public final String index;

    AccountTypeEnum(String index) {
        this.index = index;
    }

    /** The constant of a stored value; null for an unknown one. */
    public static AccountTypeEnum getEnum(String value) {
        // A null value yields null without throwing. Nothing is trimmed, so " 1" is unknown.
        for (AccountTypeEnum e : values()) {
            if (e.index.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
