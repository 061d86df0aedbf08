package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Business kinds of an adjustment-to-source mapping (biztype).
 */
public enum LinkAdjustMappingEnum {
    CHECK_RECORD("1", new MultiLangEnumBridge("对账记录", "LinkAdjustMappingEnum_0", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    LinkAdjustMappingEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getBizType() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
