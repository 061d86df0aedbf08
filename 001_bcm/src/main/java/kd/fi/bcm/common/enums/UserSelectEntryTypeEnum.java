package kd.fi.bcm.common.enums;

/**
 * Kinds of entry of a user's saved selection (type).
 */
public enum UserSelectEntryTypeEnum {
    DIMENSION(1, new MultiLangEnumBridge("维度", "UserSelectEntryTypeEnum_0", "fi-bcm-common")),
    TEMPLATE(2, new MultiLangEnumBridge("模板", "UserSelectEntryTypeEnum_1", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge bridge;

    UserSelectEntryTypeEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public Integer getType() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The constant of a stored value; null for an unknown one. */
    public static UserSelectEntryTypeEnum getUserSelectEntryTypeEnumByType(int value) {
        for (UserSelectEntryTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
