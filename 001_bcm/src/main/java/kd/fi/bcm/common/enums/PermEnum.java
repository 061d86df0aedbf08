package kd.fi.bcm.common.enums;

/**
 * Data permission on a member: none, read only, read and write. The value falls as the permission
 * widens (PermHandlerStrategy keys a combination by its values in falling order, "2#1" for none
 * or read).
 */
public enum PermEnum {
    NOPERM(2, new MultiLangEnumBridge("无权", "PermEnum_0", "fi-bcm-common")),
    READONLY(1, new MultiLangEnumBridge("只读", "PermEnum_1", "fi-bcm-common")),
    READWRITE(0, new MultiLangEnumBridge("读写", "PermEnum_2", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge bridge;

    PermEnum(int value, MultiLangEnumBridge bridge) {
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
