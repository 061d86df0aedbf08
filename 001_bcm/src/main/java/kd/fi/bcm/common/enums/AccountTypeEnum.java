package kd.fi.bcm.common.enums;

/**
 * Type of an account member (accounttype): balance-sheet kinds, profit and loss, cash flow, off-book.
 */
public enum AccountTypeEnum {
    ASSET("1", new MultiLangEnumBridge("资产类", "AccountTypeEnum_0", "fi-bcm-common")),
    DEBT("2", new MultiLangEnumBridge("负债类", "AccountTypeEnum_1", "fi-bcm-common")),
    RIGHTS("3", new MultiLangEnumBridge("权益类", "AccountTypeEnum_2", "fi-bcm-common")),
    LOSS("4", new MultiLangEnumBridge("损益类", "AccountTypeEnum_3", "fi-bcm-common")),
    CASHFLOW("5", new MultiLangEnumBridge("现金流量类", "AccountTypeEnum_4", "fi-bcm-common")),
    UNFINNANCE("6", new MultiLangEnumBridge("表外类", "AccountTypeEnum_5", "fi-bcm-common")),
    OTHERS("7", new MultiLangEnumBridge("其他类", "AccountTypeEnum_6", "fi-bcm-common"));

    public final String index;
    private final MultiLangEnumBridge bridge;

    AccountTypeEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The constant of a stored value; null for an unknown one. */
    public static AccountTypeEnum getEnum(String value) {
        for (AccountTypeEnum e : values()) {
            if (e.index.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
