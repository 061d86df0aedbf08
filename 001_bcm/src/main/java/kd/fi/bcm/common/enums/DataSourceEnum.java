package kd.fi.bcm.common.enums;

/**
 * Where a cell value came from; a cell's datasource text holds the codes of all its sources.
 */
public enum DataSourceEnum {
    REPORTENTRY("1", new MultiLangEnumBridge("报表录入", "DataSourceEnum_0", "fi-bcm-common")),
    TABLEADJUSTMENT("2", new MultiLangEnumBridge("表内调整", "DataSourceEnum_1", "fi-bcm-common")),
    ENTRYADJUSTMENT("3", new MultiLangEnumBridge("分录调整", "DataSourceEnum_2", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    DataSourceEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
