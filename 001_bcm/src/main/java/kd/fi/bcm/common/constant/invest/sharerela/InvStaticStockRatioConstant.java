/*
 * Names the fields of the bcm_invrelation entity and builds the select string used to read it,
 * from a base list that callers may extend. ExceptEnum defines the "0" and "1" codes and labels
 * that InvStaticStockRatioConstant's sibling InvDynamicStockRatioConstant.ExceptEnum delegates to,
 * so a change here changes both. DeleteStatus holds two bare codes, "1" for DELETE and "0" for
 * SAVE. The class keeps no state; unlike its sibling constant classes it declares no constructor,
 * so Java supplies a public one.
 */
package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.StringJoiner;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @DESC 静态股比持股关系表
 */
public class InvStaticStockRatioConstant {

    /**
     * 权益手工维护股比实体
     */
    public static final String ENTITY_TYPE = "bcm_invrelation";

    public static final String ID = "id";

    /**
     * 模型
     **/
    public static final String MODEL = "model";

    /**
     * 场景
     **/
    public static final String SCENARIO = "scenario";

    /**
     * 年度
     **/
    public static final String YEAR = "year";

    /**
     * 期间
     **/
    public static final String PERIOD = "period";

    /**
     * 合并主体
     **/
    public static final String ORG_UNIT = "orgunit";

    /**
     * 投资方/股东
     **/
    public static final String SHAREHOLDER = "shareholder";

    /**
     * 被投资单位
     **/
    public static final String INVESTED_COMPANY = "investeecompany";

    /**
     * 权益测算股比
     **/
    public static final String EQU_SCALE = "equvscale";
    /**
     * 实控模块确认比例
     */

    public static final String CONFIRM_SCALE = "confirmscale";

    /**
     * 股比类型
     */
    public static final String RELATION_TYPE = "invrelatype";

    /**
     * 创建人
     **/
    public static final String CREATOR = "creator";

    /**
     * 创建时间
     **/
    public static final String CREATE_TIME = "createtime";

    /**
     * 修改人
     **/
    public static final String MODIFIER = "modifier";

    /**
     * 修改时间
     **/
    public static final String MODIFY_TIME = "modifytime";
    /**
     * 最小持股比例
     **/
    public static final String MIN_CONFIRM_SCALE = "minconfirmscale";

    /**
     * 权益规则是否使用
     **/
    public static final String IS_USED_INV_RULE = "isusedinvrule";

    /**
     * 是否已确认
     */
    public static final String IS_CONFIRMED = "isconfirmed";

    /**
     * 是否已修改
     */
    public static final String IS_MODIFIED = "ismodified";
    /**
     * 适用抵销模板
     */
    public static final String INV_ELIM_TEMPLATE = "invelimtemplate";

    /**
     * 是否删除
     **/
    public static final String IS_DELETE = "isdelete";

    /**
     * 序号
     **/
    public static final String RELA_SEQ = "relaseq";

    /**
     * 合并公司编码
     */
    public static final String ORG_UNIT_NUMBER = "orgunit.number";

    /**
     * 持股方编码
     */
    public static final String SHAREHOLDER_NUMBER = "shareholder.number";

    /**
     * 被投资公司编码
     */
    public static final String INVESTED_COMPANY_NUMBER = "investeecompany.number";

    /**
     * 适用底稿模板类型
     */
    public static final String TEM_TYPE = "temtype";

    /**
     * 适用底稿模板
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
     * 生成的适用底稿字段
     */
    public static final String INV_LIM_TEMPLATE = "invelimtemplate";


    /**
     * 新生成的适用底稿模板编码
     */
    public static final String EFFECT_NEW_TEMP_NUMBERS = "effectnewtempnumbers";

    /**
     * 新生成的适用底稿模板名称
     */
    public static final String EFFECT_NEW_TEMP_NAMES = "effectnewtempnames";


    /**
     * 适用底稿模板编码
     */
    public static final String EFFECT_TEMP_NUMBERS = "invelimtemplatenumbers";

    /**
     * 适用底稿模板名称
     */
    public static final String EFFECT_TEMP_NAMES = "invelimtemplatenames";

    /**
     * 适用底稿 例外枚举
     */
    public enum ExceptEnum {
        /**
         * 0 适用
         */
        APPLICABLE("0", new MultiLangEnumBridge("适用", "PaperTemplateScenarioSettingConstant_1", "fi-bcm-common")),
        /**
         * 1 例外
         */
        NOT_APPLICABLE("1", new MultiLangEnumBridge("例外", "PaperTemplateScenarioSettingConstant_2", "fi-bcm-common")),
        ;

        /**
         * This code is what getExceptByCode compares against and what
         * InvDynamicStockRatioConstant.ExceptEnum returns through delegation; changing it changes
         * both enums.
         */
        private String code;

        private MultiLangEnumBridge name;

        ExceptEnum(String code, MultiLangEnumBridge name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name.loadKDString();
        }

        /**
         * Linear match on code: "0" returns APPLICABLE, and anything unmatched, including null,
         * returns null instead of throwing.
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
     * Starts from 18 fixed fields with id last, then appends each extra in order:
     * selectFields("temtype") gives "model,scenario,year,period,...,invrelatype,id,temtype", and
     * no extras leave the string ending at id. Extras are not checked against the base list, so
     * passing a name already present, such as "id", repeats it in the output.
     */
    public static String selectFields(String... moreFields) {
        StringJoiner stringJoiner = new StringJoiner(",")
                .add(MODEL)
                .add(SCENARIO)
                .add(YEAR)
                .add(PERIOD)
                .add(ORG_UNIT)
                .add(SHAREHOLDER)
                .add(INVESTED_COMPANY)
                .add(EQU_SCALE)
                .add(CONFIRM_SCALE)
                .add(MIN_CONFIRM_SCALE)
                .add(IS_USED_INV_RULE)
                .add(MODIFIER)
                .add(MODIFY_TIME)
                .add(IS_CONFIRMED)
                .add(IS_DELETE)
                .add(RELA_SEQ)
                .add(RELATION_TYPE)
                .add(ID);

        // An empty varargs array skips the loop; StringJoiner puts a comma before each added
        // extra, and a null element is written as the text null.
        for (String field : moreFields) {
            stringJoiner.add(field);
        }


        return stringJoiner.toString();

    }

    public enum DeleteStatus {

        /**
         * Only getCode() exposes these codes, and there is no lookup from a code back to its
         * constant.
         */
        DELETE("1"),
        SAVE("0");

        private String code;

        DeleteStatus(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
