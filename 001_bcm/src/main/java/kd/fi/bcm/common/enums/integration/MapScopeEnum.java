package kd.fi.bcm.common.enums.integration;

/**
 * Scope of a mapped source member (scope): the stored codes are 1 equals, 2 range, 3 like, 4 include, and
 * 5 to 8 their negations in the same order.
 */
public enum MapScopeEnum {
    /**
     * Declared order differs from code order, so ordinal and compareTo do not follow getIndexNum.
     * Each negation's code is its base code plus four, e.g. INCLUDE 4 and NOT_INCLUDE 8.
     */
    EQUALS(1),
    INCLUDE(4),
    RANGE(2),
    LIKE(3),
    NOT_EQUALS(5),
    NOT_INCLUDE(8),
    NOT_RANGE(6),
    NOT_LIKE(7);

    private final int value;

    MapScopeEnum(int value) {
        this.value = value;
    }

    public int getIndexNum() {
        return value;
    }

    /** The constant of a stored value; null for an unknown one. */
    public static MapScopeEnum getEnumByindex(int value) {
        // A linear scan; any value outside 1 to 8 gives null.
        for (MapScopeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
