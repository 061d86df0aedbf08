package kd.fi.bcm.common.enums;

/**
 * Status of a merge progress record (fstatus).
 */
public enum ProgressStatusEnum {
    PROCESSING("1", new MultiLangEnumBridge("执行中", "ProgressStatusEnum_0", "fi-bcm-common")),
    SUCCESS("2", new MultiLangEnumBridge("成功", "ProgressStatusEnum_1", "fi-bcm-common")),
    FAIL("3", new MultiLangEnumBridge("失败", "ProgressStatusEnum_2", "fi-bcm-common")),
    TERMING("4", new MultiLangEnumBridge("终止中", "ProgressStatusEnum_3", "fi-bcm-common")),
    TERMINATION("5", new MultiLangEnumBridge("已终止", "ProgressStatusEnum_4", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    ProgressStatusEnum(String value, MultiLangEnumBridge bridge) {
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
