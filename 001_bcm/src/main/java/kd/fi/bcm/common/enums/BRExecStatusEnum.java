package kd.fi.bcm.common.enums;

/**
 * Execution status of a business-rule run record (execstatus).
 */
public enum BRExecStatusEnum {
    EXECUTING("0", new MultiLangEnumBridge("执行中", "BRExecStatusEnum_0", "fi-bcm-common")),
    SUCCESS("1", new MultiLangEnumBridge("执行成功", "BRExecStatusEnum_1", "fi-bcm-common")),
    FAILED("2", new MultiLangEnumBridge("执行失败", "BRExecStatusEnum_2", "fi-bcm-common"));

    private final String index;
    private final MultiLangEnumBridge bridge;

    BRExecStatusEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
