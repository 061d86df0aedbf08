package kd.fi.bcm.common.enums.chkcheck;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Result of a check formula (chkresulttype).
 */
public enum ChkResultTypeEnum {
    PASS(1, new MultiLangEnumBridge("通过", "ChkResultTypeEnum_0", "fi-bcm-common")),
    UNPASS(2, new MultiLangEnumBridge("不通过", "ChkResultTypeEnum_1", "fi-bcm-common")),
    FORCEPASS(3, new MultiLangEnumBridge("强制通过", "ChkResultTypeEnum_2", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge bridge;

    ChkResultTypeEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getIndex() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
