package kd.fi.bcm.common.enums;

/**
 * How the data of a change-type member arises (changetype member property changeway); it picks
 * the rate a conversion uses.
 */
public enum ChangewayEnum {
    NONE("0"),
    End("1"),
    THIS("2"),
    CREATE("3"),
    EARLYYEARTURN("4"),
    EARLYYEARADJUST("5"),
    ACCOUNT("6");

    public final String index;

    ChangewayEnum(String index) {
        this.index = index;
    }

    /** The way of a stored code; null for an unknown code. */
    public static ChangewayEnum getChangewayEnumByIndex(String index) {
        // A null or untrimmed code gives null.
        for (ChangewayEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The way of a member property value of any type (its text is the code); null for null or unknown. */
    public static ChangewayEnum getChangewayEnumByIndexkdec(Object index) {
        // Trimming lets padded text and numbers match: 3 or " 3" gives CREATE. A decimal 3.0 gives
        // "3.0", which is unknown, so the result is null.
        return index == null ? null : getChangewayEnumByIndex(String.valueOf(index).trim());
    }
}
