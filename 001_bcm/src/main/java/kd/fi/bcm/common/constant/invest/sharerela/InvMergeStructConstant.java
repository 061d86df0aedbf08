/*
 * Lists the field names of the bcm_mergestructinfo entity as constants, pairing the references
 * with a dotted form, such as year.number or model.shownumber, that reads the code of the
 * referenced model, year, scenario, period or merge method record. orgnumber and orgpnumber are
 * plain fields that hold codes directly. There are no methods; the class only serves as a
 * namespace for these names.
 */
package kd.fi.bcm.common.constant.invest.sharerela;

import kd.bos.dataentity.resource.ResManager;

public class InvMergeStructConstant {
    /**
     * 合并类型结构表单名称
     */
    public static final String ENTITY_TYPE = "bcm_mergestructinfo";
    /**
     * ID
     */
    public static final String ID = "id";
    /**
     * 模型ID
     */
    public static final String MODEL = "model";
    /**
     * 模型number
     */
    public static final String MODEL_SHOWNUMBER = "model.shownumber";
    /**
     * 年ID
     */
    public static final String YEAR = "year";
    /**
     * 年编码
     */
    public static final String YEAR_NUMBER = "year.number";
    /**
     * 场景ID
     */
    public static final String SCENARIO = "scenario";
    /**
     * 场景编码
     */
    public static final String SCENARIO_NUMBER = "scenario.number";
    /**
     * 期间ID
     */
    public static final String PERIOD = "period";
    /**
     * 期间编码
     */
    public static final String PERIOD_NUMBER = "period.number";
    /**
     * 组织编码
     */
    public static final String ORGNUMBER = "orgnumber";
    /**
     * 父组织编码
     */
    public static final String ORGPNUMBER = "orgpnumber";
    /**
     * 是否合并
     */
    public static final String ISMERGE = "ismerge";
    /**
     * 合并方式
     */
    public static final String MERGEMETHOD = "mergemethod";
    /**
     * 合并方式number
     */
    public static final String MERGEMETHOD_NUMBER = "mergemethod.number";
    /**
     * 自定义字段1预留
     */
    public static final String USERDEFINED1 = "userdefined1";
    /**
     * 自定义字段2预留
     */
    public static final String USERDEFINED2 = "userdefined2";
    /**
     * 自定义字段3预留
     */
    public static final String USERDEFINED3 = "userdefined3";
    /**
     * 修改人
     */
    public static final String MODIFIER = "modifier";
    /**
     * 修改时间
     */
    public static final String MODIFYTIME = "modifytime";

    /**
     * 构造函数。
     */
    private InvMergeStructConstant() {
        // Any construction attempt, reflection included, ends in IllegalStateException with the
        // class name in a localized message, so the class stays a holder of constants only.
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0",
                "fi-bcm-common", getClass().getName()));
    }
}
