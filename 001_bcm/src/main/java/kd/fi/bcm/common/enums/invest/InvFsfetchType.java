package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Which parent an ownership fetch resolves a relation to.
 */
public enum InvFsfetchType {
    DIRECT_SUPER("1", new MultiLangEnumBridge("直接上级", "InvFsfetchType_0", "fi-bcm-common")),
    COMMON_PARENT("2", new MultiLangEnumBridge("共同上级", "InvFsfetchType_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    InvFsfetchType(String value, MultiLangEnumBridge bridge) {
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
