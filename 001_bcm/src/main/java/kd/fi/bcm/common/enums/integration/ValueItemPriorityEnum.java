package kd.fi.bcm.common.enums.integration;

/**
 * Priority of a source value item when several mappings match: a single member first, then ranges, lists, patterns, all.
 */
public enum ValueItemPriorityEnum {
    /**
     * HIGH is 1 and LOW is 5; each ordinal equals the value minus one.
     */
    HIGH(1),
    BETWEEN(2),
    IN(3),
    LIKE(4),
    LOW(5);

    private final int value;

    ValueItemPriorityEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
