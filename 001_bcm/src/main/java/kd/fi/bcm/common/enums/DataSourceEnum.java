package kd.fi.bcm.common.enums;

/**
 * Where a cell value came from; a cell's datasource text holds the codes of all its sources.
 */
public enum DataSourceEnum {
    /**
     * Each code is one character, so several fit in one datasource text.
     */
    REPORTENTRY("1"),
    TABLEADJUSTMENT("2"),
    ENTRYADJUSTMENT("3");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getOIndex() {
        return value;
    }
}
