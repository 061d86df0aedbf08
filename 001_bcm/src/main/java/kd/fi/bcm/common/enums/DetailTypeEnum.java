package kd.fi.bcm.common.enums;

/**
 * Kinds of member detail a member range is resolved for.
 */
public enum DetailTypeEnum {
    MEMBERPERM("1", new MultiLangEnumBridge("成员权限", "DetailTypeEnum_0", "fi-bcm-common")),
    OTHERS("2", new MultiLangEnumBridge("其他", "DetailTypeEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    DetailTypeEnum(String value, MultiLangEnumBridge bridge) {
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
