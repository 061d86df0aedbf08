/*
 * Lists the system and model parameters. Each constant pairs a stored number with a name read
 * through its bridge, and every constant reports the same form. Callers pick a parameter by its
 * constant and then read getNumber, getName or getForm.
 */
package kd.fi.bcm.common.enums.config;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * System and model parameters (bcm_configsetting): number, name and the form that keeps them.
 */
public enum ConfigEnum {
    CM006("CM006", new MultiLangEnumBridge("是否启用动态计算", "ConfigEnum_0", "fi-bcm-common")),
    CM018("CM018", new MultiLangEnumBridge("报表数据校验组织范围", "ConfigEnum_1", "fi-bcm-common")),
    CM021("CM021", new MultiLangEnumBridge("打回时是否校验下级组织权限", "ConfigEnum_2", "fi-bcm-common")),
    IS_OPEN_DATATRACE("isopendatatrace", new MultiLangEnumBridge("是否开启数据追溯", "ConfigEnum_3", "fi-bcm-common")),
    IS_OPEN_BATCH_CAL("isopenbatchcal", new MultiLangEnumBridge("是否开启批量计算", "ConfigEnum_4", "fi-bcm-common")),
    IS_USE_PERMISSION_CROSS("isusepermissioncross", new MultiLangEnumBridge("是否启用交叉权限", "ConfigEnum_5", "fi-bcm-common")),
    /**
     * The resource keys do not follow declaration order: this constant uses key 7 and the next
     * uses key 6. When reordering constants, keep each number with its own key.
     */
    IS_OPENMQCAL("isopenmqcal", new MultiLangEnumBridge("是否通过消息队列计算", "ConfigEnum_7", "fi-bcm-common")),
    IS_DATATRANS_USEDIMMAPORDER("isdatatransusedimmaporder", new MultiLangEnumBridge("数据转换是否按维度映射顺序", "ConfigEnum_6", "fi-bcm-common"));

    /**
     * Every constant shares this form, so getForm returns the same value whichever parameter is
     * asked.
     */
    private static final String FORM = "bcm_configsetting";

    private final String number;
    private final MultiLangEnumBridge bridge;

    ConfigEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The name is read from the bridge on each call rather than kept as a string.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /** The form (entity) the parameter is kept in. */
    public String getForm() {
        return FORM;
    }
}
