/*
 * Gives the two operation-log results their codes and a name read through each bridge. SUCCESS is
 * declared first with code 1, and FAIL has code 0.
 */
package kd.fi.bcm.common.enums.status;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Results written to the operation log.
 */
public enum ResultStatusEnum {
    SUCCESS("1", new MultiLangEnumBridge("成功", "ResultStatusEnum_0", "fi-bcm-common")),
    FAIL("0", new MultiLangEnumBridge("失败", "ResultStatusEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    ResultStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
