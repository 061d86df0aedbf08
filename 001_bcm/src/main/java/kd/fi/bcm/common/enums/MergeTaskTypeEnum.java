package kd.fi.bcm.common.enums;

/**
 * Kind of a merge progress task (tasktype).
 */
public enum MergeTaskTypeEnum {
    OneKeyMerge("1", new MultiLangEnumBridge("一键合并", "MergeTaskTypeEnum_0", "fi-bcm-common")),
    CheckUp("2", new MultiLangEnumBridge("检查", "MergeTaskTypeEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    MergeTaskTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getCode() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
