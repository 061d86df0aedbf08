package kd.fi.bcm.common.enums;

/**
 * Kinds of entry of a user's saved selection (type).
 */
public enum UserSelectEntryTypeEnum {
    DIMENSION(1),
    TEMPLATE(2);

    private final int value;

    UserSelectEntryTypeEnum(int value) {
        this.value = value;
    }

    /**
     * Boxes the int into an Integer, while the lookup below takes an int.
     */
    public Integer getType() {
        return value;
    }

    /** The constant of a stored value; null for an unknown one. */
    public static UserSelectEntryTypeEnum getUserSelectEntryTypeEnumByType(int value) {
        for (UserSelectEntryTypeEnum e : values()) {
            // An unknown value, such as 0, yields null.
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
