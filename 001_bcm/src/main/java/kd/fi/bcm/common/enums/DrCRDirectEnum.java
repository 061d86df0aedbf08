package kd.fi.bcm.common.enums;

/**
 * Debit/credit direction of an account member (drcrdirect).
 */
public enum DrCRDirectEnum {
    NONE("0", new MultiLangEnumBridge("无", "DrCRDirectEnum_0", "fi-bcm-common")),
    BORROW_PLUS_lOAN_MINUS("1", new MultiLangEnumBridge("借加贷减", "DrCRDirectEnum_1", "fi-bcm-common")),
    BORROW_MINUS_LOAN_PLUS("2", new MultiLangEnumBridge("借减贷加", "DrCRDirectEnum_2", "fi-bcm-common"));

    public final String index;
    private final MultiLangEnumBridge bridge;

    DrCRDirectEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
