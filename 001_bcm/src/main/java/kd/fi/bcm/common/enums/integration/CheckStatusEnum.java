package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Check state of an integration run log.
 */
public enum CheckStatusEnum {
    FAIL("0", new MultiLangEnumBridge("失败", "CheckStatusEnum_0", "fi-bcm-common")),
    SUCCESS("1", new MultiLangEnumBridge("成功", "CheckStatusEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    CheckStatusEnum(String value, MultiLangEnumBridge bridge) {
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
