/*
 * Names the report actions that can trigger business-rule execution (refresh, save, open,
 * whole-sheet clear and calculate), pairing each lowercase value key with a multilingual
 * description.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ExecBizRuleActionEnum {
    REFRESH("refresh", new MultiLangEnumBridge("刷新时执行","ExecBizRuleActionEnum_0", "fi-bcm-common")),
    SAVE("save", new MultiLangEnumBridge("保存时执行","ExecBizRuleActionEnum_1", "fi-bcm-common")),
    OPEN("open", new MultiLangEnumBridge("打开时执行","ExecBizRuleActionEnum_2", "fi-bcm-common")),
    ALLCLEAN("allclean",
            new MultiLangEnumBridge("整表清除时执行","ExecBizRuleActionEnum_3", "fi-bcm-common")),
    CALCULATE("calculate", new MultiLangEnumBridge("点击报表右键菜单的“计算”选项时执行","ExecBizRuleActionEnum_4", "fi-bcm-common"));

    private String value;
    private MultiLangEnumBridge description;

    ExecBizRuleActionEnum(String value, MultiLangEnumBridge description) {
        this.value = value;
        this.description = description;
    }


    public String getValue() {
        return value;
    }

    public String getDescription() {
        // Returns an empty string when there is no bridge, instead of calling loadKDString on
        // null.
        if (description == null) {
            return "";
        }
        return description.loadKDString();
    }

    /**
     * Finds the constant whose value equals the argument exactly. "save" gives SAVE, but "Save" or
     * an unknown key gives null, so callers must check the result.
     */
    public static ExecBizRuleActionEnum getEnumByValue(String value) {
        ExecBizRuleActionEnum[] execBizRuleActionEnums = ExecBizRuleActionEnum.values();
        for (ExecBizRuleActionEnum execBizRuleActionEnum : execBizRuleActionEnums) {
            if(execBizRuleActionEnum.getValue().equals(value)){
                return execBizRuleActionEnum;
            }
        }
        return null;
    }
}
