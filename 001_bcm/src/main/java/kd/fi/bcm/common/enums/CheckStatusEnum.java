package kd.fi.bcm.common.enums;

/**
 * Confirmation status of a reconciliation record.
 */
public enum CheckStatusEnum {
    UNCONFIRM("0", new MultiLangEnumBridge("未确认", "CheckStatusEnum_0", "fi-bcm-common")),
    CONFIRMED("1", new MultiLangEnumBridge("已确认", "CheckStatusEnum_1", "fi-bcm-common"));

    public final String value;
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
