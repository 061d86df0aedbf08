package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Collection state of an integration run (collectstatus).
 */
public enum CollectStatusEnum {
    READY(0, new MultiLangEnumBridge("待执行", "CollectStatusEnum_0", "fi-bcm-common")),
    LINEUP(1, new MultiLangEnumBridge("排队中", "CollectStatusEnum_1", "fi-bcm-common")),
    RUNNING(2, new MultiLangEnumBridge("执行中", "CollectStatusEnum_2", "fi-bcm-common")),
    SUCCESS(3, new MultiLangEnumBridge("成功", "CollectStatusEnum_3", "fi-bcm-common")),
    FAIL(4, new MultiLangEnumBridge("失败", "CollectStatusEnum_4", "fi-bcm-common")),
    ISCPROCESS(5, new MultiLangEnumBridge("集成处理中", "CollectStatusEnum_5", "fi-bcm-common")),
    COMPLETE(6, new MultiLangEnumBridge("完成", "CollectStatusEnum_6", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge bridge;

    CollectStatusEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
