package kd.fi.bcm.common.enums;

/**
 * Type of a step of the merge-control flow (steptype).
 */
public enum FlowStepTypeEnum {
    START("1", new MultiLangEnumBridge("开始", "FlowStepTypeEnum_0", "fi-bcm-common")),
    NOMAL("2", new MultiLangEnumBridge("普通", "FlowStepTypeEnum_1", "fi-bcm-common")),
    COMMIT("3", new MultiLangEnumBridge("提交", "FlowStepTypeEnum_2", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    FlowStepTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
