package kd.fi.bcm.common.enums;

/**
 * Which period a rate is read for.
 */
public enum PeriodTypeEnum {
    /**
     * Text codes: "1" is the current period and "2" the previous one.
     */
    CURRENT("1"),
    PRE("2");

    private final String value;

    PeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getIndex() {
        return value;
    }
}
