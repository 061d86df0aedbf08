/*
 * Holds the field names of the bcm_dynamicstockratio entity and assembles them into
 * comma-separated select strings. The scale fields come in pairs, openscale, changescale and
 * sharescale each beside a confirm* counterpart, and the effecttemp names are joined with their
 * sub-field names into dotted paths. Three enums give the codes for the level, status and
 * exception flags; ExceptEnum takes its codes and labels from
 * InvStaticStockRatioConstant.ExceptEnum, so the two entities share one set of values. The class
 * keeps no state.
 */
package kd.fi.bcm.common.constant.invest.sharerela;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 投资追溯底稿冗余实体常量类
 */
public class InvDynamicStockRatioConstant {

    /**
     * 冗余表实体名
     */
    public static final String ENTITY_TYPE = "bcm_dynamicstockratio";

    /**
     * id
     */
    public static final String ID = "id";

    /**
     * 模型
     */
    public static final String MODEL = "model";

    /**
     * 年
     */
    public static final String YEAR = "year";

    /**
     * 场景
     */
    public static final String SCENARIO = "scenario";

    /**
     * 期间
     */
    public static final String PERIOD = "period";

    /**
     * 变更类型编码
     */
    public static final String CHANGE_TYPE_NUMBER = "invchangetype.number";
    /**
     * 变更类型名称
     */
    public static final String CHANGE_TYPE_NAME = "invchangetype.name";

    /**
     * 变更类型
     */
    public static final String CHANGE_TYPE = "invchangetype";

    /**
     * 投资单位
     */
    public static final String SHAREHOLDER = "shareholder";

    /**
     * 投资单位编码
     */
    public static final String SHAREHOLDER_NUMBER = "shareholder.number";

    /**
     * 投资单位Id
     */
    public static final String SHAREHOLDER_ID = "shareholder.id";

    /**
     * 合并类型编码
     */
    public static final String MERGE_NUMBER = "merge.number";

    /**
     * 投资单位名称
     */
    public static final String SHAREHOLDER_NAME = "shareholder.name";

    /**
     * 被投单位
     */
    public static final String INVESTED_COMPANY = "investeecompany";

    /**
     * 被投单位编码
     */
    public static final String INVESTED_COMPANY_NUMBER = "investeecompany.number";

    /**
     * 被投单位id
     */
    public static final String INVESTED_COMPANY_ID = "investeecompany.id";

    /**
     * 被投单位名称
     */
    public static final String INVESTED_COMPANY_NAME = "investeecompany.name";

    /**
     * 合并类型
     */
    public static final String MERGE = "merge";

    /**
     * 汇总层级
     */
    public static final String LEVEL = "level";

    /**
     * 当期状态
     */
    public static final String STATUS = "status";

    /**
     * 本期确认开始比例
     */
    public static final String CONFIRM_OPEN = "confirmopenscale";

    /**
     * 本期确认分派比例
     */
    public static final String CONFIRM_SHARE = "confirmsharescale";

    /**
     * 本期确认变动比例
     */
    public static final String CONFIRM_CHANGE = "confirmchangescale";

    /**
     * 期初持股比例
     */
    public static final String OPEN = "openscale";

    /**
     * 本期分派比例
     */
    public static final String SHARE = "sharescale";

    /**
     * 本期变动比例
     */
    public static final String CHANGE = "changescale";

    /**
     * 变更案例
     */
    public static final String SHARECASE = "sharecase";


    /**
     * 修改人
     */
    public static final String MODIFIER = "modifierid";

    /**
     * 修改时间
     */
    public static final String MODIFY_TIME = "modifytime";

    /**
     * 序号
     */
    public static final String SEQ = "seqnum";

    /**
     * 适用抵销模板
     */
    public static final String TEMPLATE = "invelimtemplate";

    /**
     * 类型
     */
    public static final String TEM_TYPE = "temtype";

    /**
     * 模板
     */
    public static final String TEMP = "temp";

    /**
     * 是否例外
     */
    public static final String IS_EXCEPT = "isexcept";

    /**
     * 模板组
     */
    public static final String GROUP = "group";

    /**
     * 模板编码
     */
    public static final String EFFECT_TEMP_NUMBER = "number";

    /**
     * 模板
     */
    public static final String EFFECT_TEMP = "effecttemp";

    /**
     * 适用底稿模板编码
     */
    public static final String EFFECT_TEMP_NUMBERS = "invelimtemplatenumbers";

    /**
     * 适用底稿模板名称
     */
    public static final String EFFECT_TEMP_NAMES = "invelimtemplatenames";

    /**
     * 新生成的适用底稿模板编码
     */
    public static final String EFFECT_NEW_TEMP_NUMBERS = "effectnewtempnumbers";

    /**
     * 新生成的适用底稿模板名称
     */
    public static final String EFFECT_NEW_TEMP_NAMES = "effectnewtempnames";

    /**
     * 构造函数。
     */
    private InvDynamicStockRatioConstant() {
        // Throws on any call, including one made through reflection, so no instance can exist;
        // getClass().getName() supplies the %s in the message.
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0",
                "fi-bcm-common", getClass().getName()));
    }

    /**
     * 冗余表汇总层级枚举分组
     */
    public enum LevelEnum {
        /**
         * 不区分变更类型汇总
         */
        GROUP_ALL(1, new MultiLangEnumBridge("不区分变更类型汇总", "InvDynamicStockRatioConstant_2", "fi-bcm-common")),
        /**
         * 区分变更类型汇总
         */
        GROUP_CHANGE_TYPE(2, new MultiLangEnumBridge("区分变更类型汇总", "InvDynamicStockRatioConstant_3", "fi-bcm-common")),
        /**
         * 明细记录
         */
        detail(3, new MultiLangEnumBridge("明细记录", "InvDynamicStockRatioConstant_4", "fi-bcm-common")),
        ;

        /**
         * GROUP_ALL is 1, GROUP_CHANGE_TYPE 2 and detail 3, which here equal ordinal()+1; the int
         * code is what getCode() hands out.
         */
        private int code;

        private MultiLangEnumBridge desc;

        LevelEnum(int code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * 状态
     */
    public enum StatusEnum {
        /**
         * Here "0" means enabled and "1" disabled, the reverse of
         * InvSheetTemplateConstant.BillStatusEnum, so codes from the two enums must not be
         * compared with each other.
         */
        ENABLE("0", new MultiLangEnumBridge("启用", "InvDynamicStockRatioConstant_0", "fi-bcm-common")),
        DISABLE("1", new MultiLangEnumBridge("禁用", "InvDynamicStockRatioConstant_1", "fi-bcm-common")),
        ;

        private String code;

        private MultiLangEnumBridge desc;

        StatusEnum(String code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 是否例外枚举分组
     */
    public enum ExceptEnum {
        /**
         * Each constant wraps the matching InvStaticStockRatioConstant.ExceptEnum, so the codes
         * "0" and "1" and their labels are defined once and read here through getCode() and
         * getName().
         */
        APPLICABLE(InvStaticStockRatioConstant.ExceptEnum.APPLICABLE),
        NOT_APPLICABLE(InvStaticStockRatioConstant.ExceptEnum.NOT_APPLICABLE),
        ;

        private final InvStaticStockRatioConstant.ExceptEnum rltExceptEnum;

        ExceptEnum(InvStaticStockRatioConstant.ExceptEnum rltExceptEnum) {
            this.rltExceptEnum = rltExceptEnum;
        }

        public String getCode() {
            return rltExceptEnum.getCode();
        }

        public String getName() {
            return rltExceptEnum.getName();
        }

        /**
         * Scans both constants by delegated code: "1" gives NOT_APPLICABLE, while an unknown code
         * or null gives null rather than an exception, so callers must check the result.
         */
        public static ExceptEnum getExceptByCode(String code) {
            for (ExceptEnum value : ExceptEnum.values()) {
                if (value.getCode().equals(code)) {
                    return value;
                }
            }
            return null;
        }

    }


    /**
     * Builds one fixed select string of 24 entries: 17 named fields, the literal investdate, and
     * six dotted effecttemp paths ending "...,effecttemp.group,effecttemp.number".
     * effecttemp.temp.sheettemplate goes one step further, into the record held in temp.
     */
    public static String getSelectFields() {
        return ID + "," +
                SHAREHOLDER + "," +
                INVESTED_COMPANY + "," +
                CHANGE_TYPE + "," +
                OPEN + "," +
                CHANGE + "," +
                SHARE + "," +
                CONFIRM_OPEN + "," +
                CONFIRM_CHANGE + "," +
                CONFIRM_SHARE + "," +
                "investdate" + "," +
                MODIFIER + "," +
                MODIFY_TIME + "," +
                STATUS + "," +
                SEQ + "," +
                SHARECASE + "," +
                TEMPLATE + "," +
                MERGE + "," +
                EFFECT_TEMP + "." + TEM_TYPE + "," +
                EFFECT_TEMP + "." + TEMP + "," +
                EFFECT_TEMP + "." + TEMP + ".sheettemplate" + "," +
                EFFECT_TEMP + "." + IS_EXCEPT + "," +
                EFFECT_TEMP + "." + GROUP + "," +
                EFFECT_TEMP + "." + EFFECT_TEMP_NUMBER;
    }

    /**
     * Same first 18 entries ending in merge, followed by the caller's extras in the order given,
     * so getSelectFields("effecttemp.temp") ends "...,invelimtemplate,merge,effecttemp.temp". The
     * effecttemp paths of the other overload are added only if passed in, and a call with no
     * arguments binds to that no-argument overload, not to this one.
     */
    public static String getSelectFields(String... moreFields) {
        return ID + "," +
                SHAREHOLDER + "," +
                INVESTED_COMPANY + "," +
                CHANGE_TYPE + "," +
                OPEN + "," +
                CHANGE + "," +
                SHARE + "," +
                CONFIRM_OPEN + "," +
                CONFIRM_CHANGE + "," +
                CONFIRM_SHARE + "," +
                "investdate" + "," +
                MODIFIER + "," +
                MODIFY_TIME + "," +
                STATUS + "," +
                SEQ + "," +
                SHARECASE + "," +
                TEMPLATE + "," +
                MERGE + "," +
                String.join(",", moreFields);
    }

}
