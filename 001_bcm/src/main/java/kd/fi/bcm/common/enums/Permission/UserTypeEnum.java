package kd.fi.bcm.common.enums.Permission;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Kinds of permission holder.
 */
public enum UserTypeEnum {
    USER("1", new MultiLangEnumBridge("用户", "UserTypeEnum_0", "fi-bcm-common")),
    USERGROUP("2", new MultiLangEnumBridge("用户组", "UserTypeEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    UserTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getIndex() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
