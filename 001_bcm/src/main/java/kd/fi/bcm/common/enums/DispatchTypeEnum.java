/*
 * Names the kinds of dispatched jobs, each with a localized label and a distinct string code from
 * "0" to "14"; getDispatchTypeEnum turns a stored code back into its constant.
 */
package kd.fi.bcm.common.enums;

public enum DispatchTypeEnum {
    MERGE(new MultiLangEnumBridge("智能合并", "DispatchTypeEnum_0", "fi-bcm-common"), "5"),
    CALCULATE(new MultiLangEnumBridge("规则计算", "DispatchTypeEnum_1", "fi-bcm-common"), "4"),
    INTEGRATION(new MultiLangEnumBridge("数据集成", "DispatchTypeEnum_2", "fi-bcm-common"), "2"),
    FOMULAR(new MultiLangEnumBridge("公式取数", "DispatchTypeEnum_3", "fi-bcm-common"), "3"),
    PERIODMANAGE(new MultiLangEnumBridge("期间管理", "DispatchTypeEnum_4", "fi-bcm-common"), "1"),
    BATCHEXPORT(new MultiLangEnumBridge("报表批导", "DispatchTypeEnum_5", "fi-bcm-common"), "6"),
    BASEDATA(new MultiLangEnumBridge("基础资料", "DispatchTypeEnum_6", "fi-bcm-common"), "7"),
    MERGETASK(new MultiLangEnumBridge("勾稽检查", "DispatchTypeEnum_7", "fi-bcm-common"), "8"),
    MERGEFLOW(new MultiLangEnumBridge("合并流程", "DispatchTypeEnum_8", "fi-bcm-common"), "9"),
    COPYINVEST(new MultiLangEnumBridge("复制股权", "DispatchTypeEnum_9", "fi-bcm-common"), "0"),
    SHAREHOLDINGCALC(new MultiLangEnumBridge("股权重算", "DispatchTypeEnum_10", "fi-bcm-common"), "10"),
    CONTINUE_ENTRY(new MultiLangEnumBridge("生成延续分录", "DispatchTypeEnum_11", "fi-bcm-common"), "11"),
    CREATE_AUTO_ADJUST(new MultiLangEnumBridge("生成自动分录", "DispatchTypeEnum_12", "fi-bcm-common"), "12"),
    BEGIN_YEAR_CARRY(new MultiLangEnumBridge("年初结转", "DispatchTypeEnum_13", "fi-bcm-common"), "13"),
    DATA_EXTRACTION(new MultiLangEnumBridge("数据提取", "DispatchTypeEnum_14", "fi-bcm-common"), "14");

    private MultiLangEnumBridge name;
    /**
     * Codes do not follow declaration order (MERGE is "5" and PERIODMANAGE is "1"), so ordinal()
     * cannot stand in for them.
     */
    private String value;

    DispatchTypeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the label in the current language on each call; getNameBridge returns the bridge
     * itself, so a caller can keep it and load the text later.
     */
    public String getName() {
        return name.loadKDString();
    }

    public MultiLangEnumBridge getNameBridge() {
        return name;
    }

    /**
     * Exact string match. An unknown code such as "15", or null, gives null rather than an
     * exception, so callers must check the result.
     */
    public static DispatchTypeEnum getDispatchTypeEnum(String value) {
        for (DispatchTypeEnum typeEnum : DispatchTypeEnum.values()) {
            if (typeEnum.value.equals(value)) {
                return typeEnum;
            }
        }
        return null;
    }
}
