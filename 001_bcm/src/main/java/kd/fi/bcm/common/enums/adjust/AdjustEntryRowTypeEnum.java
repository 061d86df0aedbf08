package kd.fi.bcm.common.enums.adjust;

/**
 * Kind of a row of an adjustment entry (entryrowtype).
 */
public enum AdjustEntryRowTypeEnum {
    NORMAL(0),
    RATE_DIFF(1);

    /**
     * Held as an Integer, so compare values with equals, not ==.
     */
    private final Integer value;

    AdjustEntryRowTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
