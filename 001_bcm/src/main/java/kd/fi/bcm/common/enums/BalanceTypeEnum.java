package kd.fi.bcm.common.enums;

/**
 * Balance control of an adjustment (balancetype): debit equals credit overall, per org, or no control.
 */
public enum BalanceTypeEnum {
    BALANCE(1, new MultiLangEnumBridge("借贷平衡", "BalanceTypeEnum_0", "fi-bcm-common")),
    UNBALANCE(2, new MultiLangEnumBridge("不控制平衡", "BalanceTypeEnum_1", "fi-bcm-common")),
    BALANCEWITHORG(3, new MultiLangEnumBridge("按组织借贷平衡", "BalanceTypeEnum_2", "fi-bcm-common"));

    private final int index;
    private final MultiLangEnumBridge bridge;

    BalanceTypeEnum(int index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The constant of a stored value; null for an unknown one. */
    public static BalanceTypeEnum getEnumByIndex(int value) {
        for (BalanceTypeEnum e : values()) {
            if (e.index == value) {
                return e;
            }
        }
        return null;
    }
}
