package kd.fi.bcm.common.enums;

/**
 * Ways a reconciliation difference is handled; the name describes the operation in the change log.
 */
public enum DiffModeEnum {
    AUTO(1, new MultiLangEnumBridge("自动对账", "DiffModeEnum_0", "fi-bcm-common")),
    MANUAL(2, new MultiLangEnumBridge("手工对账", "DiffModeEnum_1", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge bridge;

    DiffModeEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getValue() {
        return value;
    }

    /**
     * The text is loaded on each call, so it follows the current language, not the language when
     * the class loaded.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
