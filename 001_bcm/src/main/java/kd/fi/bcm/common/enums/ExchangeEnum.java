package kd.fi.bcm.common.enums;

/**
 * How an account is converted between currencies (account member property exchange): not
 * converted, at rate one, at the closing rate, the average rate or a user-defined rate.
 */
public enum ExchangeEnum {
    /**
     * The codes "0" to "4" are the stored property values. The bridge text is for display only.
     */
    NONE("0", new MultiLangEnumBridge("不折算", "ExchangeEnum_0", "fi-bcm-common")),
    ONE("1", new MultiLangEnumBridge("汇率为1", "ExchangeEnum_1", "fi-bcm-common")),
    TERMINAL("2", new MultiLangEnumBridge("期末汇率", "ExchangeEnum_2", "fi-bcm-common")),
    AVERAGE("3", new MultiLangEnumBridge("平均汇率", "ExchangeEnum_3", "fi-bcm-common")),
    CUSTOM("4", new MultiLangEnumBridge("自定义汇率", "ExchangeEnum_4", "fi-bcm-common"));

    public final String index;
    private final MultiLangEnumBridge bridge;

    ExchangeEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The way of a stored code; null for an unknown code. */
    public static ExchangeEnum getExchangeEnumByIndex(String index) {
        for (ExchangeEnum e : values()) {
            // The constant's code is the receiver, so a null argument yields null, not an
            // exception. Codes are not trimmed.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
