package kd.fi.bcm.common.enums;

/**
 * How a scenario takes input for changes (scenario member property dchangetype): year to date or current period.
 */
public enum DChangeTypeEnum {
    YTD("1", new MultiLangEnumBridge("本年累计", "DChangeTypeEnum_0", "fi-bcm-common")),
    CurrentPeriods("2", new MultiLangEnumBridge("本期", "DChangeTypeEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    DChangeTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getIndex() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
