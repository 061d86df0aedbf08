package kd.fi.bcm.common.enums.chkcheck;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Check status of a report (checkedstatus, chkresult).
 */
public enum ChkStatusEnum {
    NOFORMULA(0, new MultiLangEnumBridge("无公式", "ChkStatusEnum_0", "fi-bcm-common")),
    PASS(1, new MultiLangEnumBridge("通过", "ChkStatusEnum_1", "fi-bcm-common")),
    UNPASS(2, new MultiLangEnumBridge("不通过", "ChkStatusEnum_2", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge bridge;

    ChkStatusEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getStatus() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
