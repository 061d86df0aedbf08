package kd.fi.bcm.common.enums;

/**
 * Whether an adjustment was checked against reconciliation (checkstatus).
 */
public enum RptAdjustCheckStatusEnum {
    NOTCHECKED("0", new MultiLangEnumBridge("未核对", "RptAdjustCheckStatusEnum_0", "fi-bcm-common")),
    CHECKED("1", new MultiLangEnumBridge("已核对", "RptAdjustCheckStatusEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    RptAdjustCheckStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getStatus() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
