/*
 * Lists the currency-conversion bases offered in investment operations. Each base has a stored
 * code, "1" to "6", and a localized description that is resolved when it is read.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 投资经营中货币转换类型枚举
 */
public enum InvCurrencyType {

    HOLDEREC("1", new MultiLangEnumBridge("投资单位EC", "InvCurrencyType_0", "fi-bcm-common")),
    HOLDERPC("2", new MultiLangEnumBridge("投资单位PC", "InvCurrencyType_1", "fi-bcm-common")),
    SHAREHOLDEREC("3", new MultiLangEnumBridge("被投资单位EC", "InvCurrencyType_2", "fi-bcm-common")),
    SHAREHOLDERPC("4", new MultiLangEnumBridge("被投资单位PC", "InvCurrencyType_3", "fi-bcm-common")),
    COMMONFATHEREC("5", new MultiLangEnumBridge("当前合并层EC", "InvCurrencyType_4", "fi-bcm-common")),
    /**
     * MEMBER has type "6", while InvChangeType.MEMBER uses "2", so the codes of the two enums
     * cannot be swapped for each other.
     */
    MEMBER("6",new MultiLangEnumBridge("成员","InvCurrencyType_5","fi-bcm-common"));


    private String type;
    private MultiLangEnumBridge desc;

    private InvCurrencyType(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc.loadKDString();
    }
}
