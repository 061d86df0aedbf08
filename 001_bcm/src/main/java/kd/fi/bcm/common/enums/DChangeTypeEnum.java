package kd.fi.bcm.common.enums;

/**
 * How a scenario takes input for changes (scenario member property dchangetype): year to date or current period.
 */
public enum DChangeTypeEnum {
    YTD("1"),
    CurrentPeriods("2");

    private final String value;

    DChangeTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the field named value; the codes are texts.
     */
    public String getIndex() {
        return value;
    }
}
