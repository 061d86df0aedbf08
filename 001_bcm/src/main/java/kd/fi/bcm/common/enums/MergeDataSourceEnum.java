package kd.fi.bcm.common.enums;

/**
 * Where a merge node takes its report data from (CSTE: consolidated; SIRpt: the single report of the node).
 */
public enum MergeDataSourceEnum {
    CSTE("1", new MultiLangEnumBridge("合并报表", "MergeDataSourceEnum_0", "fi-bcm-common")),
    SIRpt("2", new MultiLangEnumBridge("单户报表", "MergeDataSourceEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    MergeDataSourceEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getIndex() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The constant of a stored value; null for an unknown one. */
    public static MergeDataSourceEnum getEnumByIndex(String value) {
        for (MergeDataSourceEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
