package kd.fi.bcm.common.enums;

/**
 * Child parameters of the account collection setting (CM014): the business type value each is kept under.
 */
public enum AcctCollectConfigTypeEnum {
    ISSTRINGCHECK("isstringcheck", new MultiLangEnumBridge("是否忽略单元格中错误公式", "AcctCollectConfigTypeEnum_0", "fi-bcm-common"));

    private final String number;
    private final MultiLangEnumBridge bridge;

    AcctCollectConfigTypeEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
