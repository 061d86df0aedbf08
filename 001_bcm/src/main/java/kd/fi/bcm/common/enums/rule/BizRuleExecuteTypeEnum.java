/*
 * Enumerates the scopes in which a business rule can run. Each scope has a numeric string code, a
 * display number such as "RptOnly", and a multilingual description. Both lookups scan values() in
 * declaration order and fall back to ALL instead of returning null, so callers always get a
 * constant.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum BizRuleExecuteTypeEnum {
    /**
     * 默认
     */
    ALL("0", "All", new MultiLangEnumBridge("默认", "BizRuleExecuteTypeEnum_0", "fi-bcm-common")),
    /**
     * 仅报表
     */
    RPT_ONLY("1", "RptOnly", new MultiLangEnumBridge("仅报表", "BizRuleExecuteTypeEnum_1", "fi-bcm-common")),
    /**
     * 仅拓展数据同步
     */
    XSYN_ONLY("2", "XSynOnly", new MultiLangEnumBridge("仅拓展数据同步", "BizRuleExecuteTypeEnum_2", "fi-bcm-common")),
    /**
     * 仅集成方案
     */
    INT_ONLY("3", "IntOnly", new MultiLangEnumBridge("仅集成方案", "BizRuleExecuteTypeEnum_3", "fi-bcm-common")),
    /**
     * 仅权益底稿
     */
    EQUITY_ONLY("4", "EquityOnly", new MultiLangEnumBridge("仅权益底稿", "BizRuleExecuteTypeEnum_4", "fi-bcm-common")),
    /**
     * 仅股权重算
     */
    INVEST_ONLY("5", "InvestOnly", new MultiLangEnumBridge("仅股权重算", "BizRuleExecuteTypeEnum_5", "fi-bcm-common")),
    /**
     * 仅调整抵销
     */
    ADJEJE_ONLY("6", "ADJEJEOnly", new MultiLangEnumBridge("仅调整抵销", "BizRuleExecuteTypeEnum_6", "fi-bcm-common"));

    private final String code;

    private final String showNumber;
    private final MultiLangEnumBridge description;

    BizRuleExecuteTypeEnum(String code, String showNumber, MultiLangEnumBridge description) {
        this.code = code;
        this.showNumber = showNumber;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getShowNumber() {
        return showNumber;
    }

    /**
     * Loads the description text through the bridge on each call rather than caching it.
     */
    public String getDescription() {
        return description.loadKDString();
    }

    /**
     * Compares with getCode().equals(code), so a null or unknown code such as "9" yields ALL,
     * while "4" yields EQUITY_ONLY.
     */
    public static BizRuleExecuteTypeEnum getEnumByCode(String code) {
        for (BizRuleExecuteTypeEnum typeEnum : values()) {
            if (typeEnum.getCode().equals(code)) {
                return typeEnum;
            }
        }
        return ALL;
    }

    /**
     * Matching is exact and case-sensitive: "RptOnly" returns RPT_ONLY, but "rptonly" or null
     * falls through to ALL.
     */
    public static BizRuleExecuteTypeEnum getEnumByShowNumber(String showNumber) {
        for (BizRuleExecuteTypeEnum typeEnum : values()) {
            if (typeEnum.getShowNumber().equals(showNumber)) {
                return typeEnum;
            }
        }
        return ALL;
    }
}
