/*
 * Names the fields of the bcm_papertemplate entity as string constants and groups them into the
 * field lists that queries on that entity select, either as one comma-separated string or as a
 * string array. Dotted names such as templatecatalog.longnumber or effective.effectiveyear reach
 * into a referenced record or into the columns of the effective entry, not a top-level column. The
 * nested enums pair each code with a localized label through MultiLangEnumBridge, and two of them,
 * FloatFeildEnum and ShowTypeEnum, turn a code back into its constant by scanning values().
 * Nothing here holds state, so every method can be called at any time and in any order.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 权益底稿模版实体常量类
 */
public final class InvSheetTemplateConstant {

    /**
     * 所有权益底稿模板实体名
     */
    public static final String ENTITY_TYPE = "bcm_papertemplate";
    /**
     * 主键
     */
    public static final String ID = "id";
    /**
     * 修改人
     */
    public static final String MODIFIER = "modifier";
    /**
     * 修改时间
     */
    public static final String MODIFY_TIME = "modifytime";
    /**
     * 创建人
     */
    public static final String CREATOR = "creator";
    /**
     * 创建时间
     */
    public static final String CREATE_TIME = "createtime";
    /**
     * 模型
     */
    public static final String MODEL = "model";
    /**
     * 版本号
     */
    public static final String VERSION_NUMBER = "versionnumber";
    /**
     * 序号
     */
    public static final String SEQUENCE = "seq";
    /**
     * 生效日期
     */
    public static final String EFFECTIVE_DATE = "effectivedate";
    /**
     * 失效日期
     */
    public static final String EXPIRING_DATE = "expiringdate";
    /**
     * 编码
     */
    public static final String NUMBER = "number";
    /**
     * 模版目录
     */
    public static final String TEMPLATE_CATALOG = "templatecatalog";
    /**
     * 模版目录长编码
     */
    public static final String TEMPLATE_CATALOG_L_NUMBER = "templatecatalog.longnumber";
    /**
     * 模版权限组
     */
    public static final String PERM_CLASS = "permclass";
    /**
     * 场景
     */
    public static final String SCENARIO = "scenario";
    /**
     * 状态
     */
    public static final String STATUS = "status";
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 多语言名称
     */
    public static final String MUTINAME = "mutiname";
    /**
     * 底稿类型
     */
    public static final String SPREAD_TYPE = "spreadtype";
    /**
     * 底稿维度列展示方式
     */
    public static final String SHOW_TYPE = "showtype";
    /**
     * 股比类型
     */
    public static final String INV_RELATION_TYPE = "invrelationtype";
    /**
     * 权益类型id
     */
    public static final String TYPE_BASE_DATA = "fbasedataid";
    /**
     * 底稿模版-股比类型-口径入口
     */
    public static final String TEMPLATE_RLT_PK = "invrelationtype.pkid";
    /**
     * 权益类型
     */
    public static final String INV_RELATION_BASE_DATA = "invrelationtype.fbasedataid";
    /**
     * 权益类型编码
     */
    public static final String RELATION_BASE_DATA_NUMBER = "invrelationtype.fbasedataid.number";
    /**
     * 权益类型名称
     */
    public static final String RELATION_BASE_DATA_NAME = "invrelationtype.fbasedataid.name";
    /**
     * 权益类型分类
     */
    public static final String RELATION_BASE_DATA_CATEGORIZED = "invrelationtype.fbasedataid.categorized";


    /**
     * 序列化
     */
    public static final String DATA = "data";
    /**
     * sereadjson 格式
     */
    public static final String SPREAD_JSON = "spreadjson";
    /**
     * 数量
     */
    public static final String COUNT = "count";
    /**
     * 分组
     */
    public static final String GROUP = "group";

    /**
     * 版本说明
     */
    public static final String VERSION_DESCRIPTION = "versiondescription";

    /**
     * 模型Id
     */
    public static final String EXT_DIM_ID = "extdimid";

    /**
     * 模型
     */
    public static final String EXT_DIM_NUMBER = "extdimid.number";

    /**
     * 模型编码
     */
    public static final String DATA_MODEL_NUMBER = "extdimid.number";

    /**
     * 审核流程
     */
    public static final String CB_PROCESS = "cb_process";

    /**
     * 审核流程ID
     */
    public static final String CB_PROCESS_VALUE = "cb_process_value";

    /**
     * 流程
     */
    public static final String PROCESS = "process";

    /**
     * 流程编码
     */
    public static final String PROCESS_NUM = "process.number";

    /**
     * 流程编码
     */
    public static final String PROCESS_NUMBER = "processNumber";

    /**
     * 执行方案生效资源
     */
    public static final String EFFECTIVE_SCOPE = "effectivescope";

    /**
     * 浮动字段顺序
     */
    public static final String FLOAT_FIELD_ORDER = "floatfieldorder";

    /**
     * 是否需要重建
     */
    public static final String ISNEEDREBUILD = "isNeedRebuild";

    /**
     * 适用组织
     */
    public static final String EFFECTIVE = "effective";

    /**
     * 主键ID
     */
    public static final String EFFECTIVE_ID = "effective.id";

    /**
     * 行号
     */
    public static final String EFFECTIVE_SEQ = "effective.seq";

    /**
     * 年份
     */
    public static final String EFFECTIVE_EFFECTIVEYEAR = "effective.effectiveyear";

    /**
     * 适用类型
     */
    public static final String EFFECTIVE_APPLYTYPE = "effective.applytype";

    /**
     * 年份范围
     */
    public static final String EFFECTIVE_YEARSCOPE = "effective.yearscope";

    /**
     * 生效期间
     */
    public static final String EFFECTIVE_EFFECTIVEPERIOD = "effective.effectiveperiod";

    /**
     * 构造函数。
     */
    private InvSheetTemplateConstant() {
        // Throwing here, rather than leaving the body empty, also blocks instantiation through
        // reflection; getClass().getName() fills the %s in the localized message.
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0",
                "fi-bcm-common", getClass().getName()));
    }

    /**
     * Joins 31 field names with commas in the listed order, giving
     * "id,creator,createtime,model,...,effective.effectiveperiod,floatfieldorder"; the dotted
     * effective.* names address columns of the effective entry alongside the header fields, and a
     * new string is built on each call.
     */
    public static String allSelectFields() {
        return new StringJoiner(",")
                .add(ID)
                .add(CREATOR)
                .add(CREATE_TIME)
                .add(MODEL)
                .add(VERSION_NUMBER)
                .add(SEQUENCE)
                .add(EFFECTIVE_DATE)
                .add(EXPIRING_DATE)
                .add(NUMBER)
                .add(TEMPLATE_CATALOG)
                .add(PERM_CLASS)
                .add(SCENARIO)
                .add(STATUS)
                .add(NAME)
                .add(SPREAD_TYPE)
                .add(SHOW_TYPE)
                .add(INV_RELATION_TYPE)
                .add(DATA)
                .add(SPREAD_JSON)
                .add(GROUP)
                .add(VERSION_DESCRIPTION)
                .add(EXT_DIM_ID)
                .add(PROCESS)
                .add(EFFECTIVE)
                .add(EFFECTIVE_ID)
                .add(EFFECTIVE_SEQ)
                .add(EFFECTIVE_EFFECTIVEYEAR)
                .add(EFFECTIVE_APPLYTYPE)
                .add(EFFECTIVE_YEARSCOPE)
                .add(EFFECTIVE_EFFECTIVEPERIOD)
                .add(FLOAT_FIELD_ORDER)
                .toString();
    }

    /**
     * Returns a new nine-element array on each call, so a caller may change it without affecting
     * others; the last three entries are dotted paths that read the number of the extdimid record,
     * the base data reference in the invrelationtype entry and that base data's number.
     */
    public static String[] getSelectFields() {
        return new String[]{
                ID,
                NUMBER,
                SPREAD_TYPE,
                SHOW_TYPE,
                EXT_DIM_ID,
                INV_RELATION_TYPE,
                DATA_MODEL_NUMBER,
                INV_RELATION_BASE_DATA,
                RELATION_BASE_DATA_NUMBER
        };
    }

    /**
     * Smallest field set, id, number, name and group, again as a fresh array per call.
     */
    public static String[] getSelectSimpleFields() {
        return new String[]{
                ID,
                NUMBER,
                NAME,
                GROUP
        };
    }

    /**
     * Comma-joins twelve fields, giving
     * "id,name,number,spreadjson,data,spreadtype,versionnumber,templatecatalog,extdimid,process,process.number,status";
     * process.number sits beside process so the process code comes back together with the
     * reference.
     */
    public static String getExcRuleFields() {
        return new StringJoiner(",")
                .add(ID)
                .add(NAME)
                .add(NUMBER)
                .add(SPREAD_JSON)
                .add(DATA)
                .add(SPREAD_TYPE)
                .add(VERSION_NUMBER)
                .add(TEMPLATE_CATALOG)
                .add(EXT_DIM_ID)
                .add(PROCESS)
                .add(PROCESS_NUM)
                .add(STATUS)
                .toString();
    }


    /**
     * 底稿类型 float_col： 权益抵销底稿（浮动列） float_row ：权益抵销底稿（浮动行）
     */
    public enum SpreadTypeEnum {

        /**
         * Only the codes "1" and "2" identify a constant; the enum has no lookup from code, so
         * callers compare getCode() themselves.
         */
        FLOAT_COL("1", new MultiLangEnumBridge("权益抵销底稿（浮动列）", "InvSheetTemplateConstant_0", "fi-bcm-common")),
        FLOAT_ROW("2", new MultiLangEnumBridge("权益抵销底稿（浮动行）", "InvSheetTemplateConstant_1", "fi-bcm-common"));

        private String code;
        private MultiLangEnumBridge desc;

        SpreadTypeEnum(String code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        /**
         * The label is fetched through the bridge on each call; no resolved string is stored in
         * the constant.
         */
        public String getDesc() {
            return desc.loadKDString();
        }
    }

    /**
     * Declared order differs from code order: PRE_SAVE is "2", DISABLE "0" and ENABLE "1", while
     * their ordinal() values are 0, 1 and 2, so comparisons must go through getCode() and never
     * through ordinal().
     */
    public enum BillStatusEnum {
        /**
         * 提前保存
         */
        PRE_SAVE("2", new MultiLangEnumBridge("提前保存", "InvSheetTemplateConstant_2", "fi-bcm-common")),
        /**
         * 禁用
         */
        DISABLE("0", new MultiLangEnumBridge("禁用", "InvSheetTemplateConstant_3", "fi-bcm-common")),
        /**
         * 启用
         */
        ENABLE("1", new MultiLangEnumBridge("启用", "InvSheetTemplateConstant_4", "fi-bcm-common"));

        private String code;
        private MultiLangEnumBridge name;

        BillStatusEnum(String code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name.loadKDString();
        }
    }


    /**
     * Codes are the words "execwhenopen" and "manual", not digits; there is no lookup from code,
     * so callers compare getCode() directly.
     */
    public enum EexcRuleTypeEnum {
        /**
         * 打开时执行规则
         */
        EXECWHENOPEN("execwhenopen", new MultiLangEnumBridge("打开时执行规则", "InvSheetTemplateConstant_5", "fi-bcm-common")),
        /**
         * 手工执行规则
         */
        MANUAL("manual", new MultiLangEnumBridge("手工执行规则", "InvSheetTemplateConstant_6", "fi-bcm-common"));

        private String code;
        private MultiLangEnumBridge desc;

        EexcRuleTypeEnum(String code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc.loadKDString();
        }
    }

    /**
     * 浮动字段枚举
     */
    public enum FloatFeildEnum {

        /**
         * 股比类型
         */
        INVRELATIONTYPE("A", new MultiLangEnumBridge("股比类型", "InvSheetTemplateConstant_5", "fi-bcm-common")),
        /**
         * 投资单位
         */
        HOLDER("B", new MultiLangEnumBridge("投资单位", "InvSheetTemplateConstant_6", "fi-bcm-common")),
        /**
         * 被投资单位
         */
        INVESTCOMPANY("C", new MultiLangEnumBridge("被投资单位", "InvSheetTemplateConstant_6", "fi-bcm-common")),;

        private String code;
        private MultiLangEnumBridge desc;


        FloatFeildEnum(String code, MultiLangEnumBridge desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc.loadKDString();
        }

        /**
         * Linear scan over the three constants: "B" returns HOLDER, while an unknown code such as
         * "D" throws KDBizException with the code in its message. A null code matches nothing,
         * because getCode() is the receiver of equals, so it also ends in the exception; callers
         * get a constant or an exception, never null.
         */
        public static FloatFeildEnum getFloatFeildEnum(String code) {
            for (FloatFeildEnum obc : FloatFeildEnum.values()) {
                if (obc.getCode().equals(code)) {
                    return obc;
                }
            }
            throw new KDBizException(String.format("not fount FloatFeildEnum value %s", code));
        }
    }


    /**
     * 展示类型枚举类
     */
    public enum ShowTypeEnum {

        /**
         * 编码+名称
         */
        NUM_AND_NAME("btn_row_numname", new MultiLangEnumBridge("编码+名称", "InvSheetTemplateConstant_6", "fi-bcm-common"), "0"),
        /**
         * 名称
         */
        NAME("btn_row_name", new MultiLangEnumBridge("名称", "InvSheetTemplateConstant_6", "fi-bcm-common"), "1"),
        /**
         * 编码
         */
        NUMBER("btn_row_number", new MultiLangEnumBridge("编码", "InvSheetTemplateConstant_6", "fi-bcm-common"), "2"),
        ;

        /**
         * Each constant carries two keys: number holds the btn_row_* value and code holds the
         * digit "0" to "2". The constructor takes number first and code last, so a new constant
         * must keep that argument order.
         */
        private String number;

        private MultiLangEnumBridge desc;

        private String code;

        ShowTypeEnum(String number, MultiLangEnumBridge desc, String code) {
            this.number = number;
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getNumber() {
            return number;
        }

        public String getDesc() {
            return desc.loadKDString();
        }

        /**
         * Matches on code, not on number: "1" returns NAME, but "btn_row_name" finds nothing and
         * throws KDBizException, as does null. To go from a btn_row_* key to a constant, compare
         * getNumber() instead.
         */
        public static ShowTypeEnum getShowTypeEnum(String code) {
            for (ShowTypeEnum obc : ShowTypeEnum.values()) {
                if (obc.getCode().equals(code)) {
                    return obc;
                }
            }
            throw new KDBizException(String.format("not fount ShowTypeEnum value %s", code));
        }
    }

}
