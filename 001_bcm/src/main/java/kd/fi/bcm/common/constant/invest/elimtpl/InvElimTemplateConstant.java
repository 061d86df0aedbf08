/*
 * Gathers the property keys of the investment elimination template entity bcm_invelimtemplate and
 * its entry, plus two enums that code how the own-side and counterpart organizations are looked
 * up. Callers build queries either from single keys or from getAllSelectFields, which joins a
 * fixed subset. Both enums pair a string code with a MultiLangEnumBridge, turn it into text on
 * each getDesc call, and map a constant name back to its code through getTypeByName. The class
 * holds only constants and cannot be instantiated.
 */
package kd.fi.bcm.common.constant.invest.elimtpl;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * description:投资工作底稿
 */
public final class InvElimTemplateConstant {
    /**
     * Throws instead of returning, so even a reflective call cannot create an instance; the class
     * name fills the %s placeholder of the localized message.
     */
    private InvElimTemplateConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。","FormPluginConstant_0", "fi-bcm-common",
                new Object[]{this.getClass().getName()}));
    }

    /**
     * The inv elim template ENTITY_TYPE.
     */
    public static final String ENTITY_TYPE="bcm_invelimtemplate";

    /**
     * The inv elim template ID.
     */
    public static final String ID="id";

    /**
     * The inv elim template MODIFIER.
     */
    public static final String MODIFIER="modifier";

    /**
     * The inv elim template MODIFY_TIME.
     */
    public static final String MODIFY_TIME="modifytime";

    /**
     * The inv elim template CREATOR.
     */
    public static final String CREATOR="creator";

    /**
     * The inv elim template CREATE_TIME.
     */
    public static final String CREATE_TIME="createtime";

    /**
     * The inv elim template MODEL.
     */
    public static final String MODEL="model";

    /**
     * The inv elim template SCENARIO.
     */
    public static final String SCENARIO="scenario";

    /**
     * The inv elim template BILLNO.
     */
    public static final String BILLNO="billno";

    /**
     * The inv elim template NAME.
     */
    public static final String NAME="name";

    /**
     * The inv elim template TEMPLATE_CATALOG.
     */
    public static final String TEMPLATE_CATALOG="templatecatalog";

    /**
     * The inv elim template STATUS.
     */
    public static final String STATUS="billstatus";

    /**
     * The inv elim template REMARK.
     */
    public static final String REMARK="remark";

    /**
     * The inv elim template INVRELATYPE.
     */
    public static final String INVRELATYPE="invrelatype";

    /**
     * 关联关系类型编码
     */
    public static final  String INVRELATYPENUM="invrelatypenum";


    /**
     * 分类字段。
     */
    public static final String CATEGORIZED = "categorized";

    public static final String INVRELATYPEBASE = "invrelatypebase";

    /**
     * The JOURNALTYPE.
     */
    public static final String JOURNALTYPE = "journaltype";


    /**
     * The inv elim template ISCVTALONE.
     */
    public static final String ISCVTALONE="iscvtalone";

    /**
     * The inv elim template PROCESS BaseData.
     */
    public static final String PROCESS="process";

    /**
     * The inv elim template ENTRY的key。
     */
    public static final String INVELIMTPLENTRY="invelimtplentry";

    public static final String ADJUSTMENT="adjustment";

    /**
     * The inv elim template balancetype.
     */
    public static final String BALANCE_TYPE="balancetype";

    /**
     * The inv elim 适用情景.
     */
    public static final String SCENARIOS= "scenarios";

    /**
     * 情景维度成员。
     */
    public static final String SCENARIOMEB = "scenariomeb";


    /**
     * Keys of the effective-period settings. The constant EFFECTPERIOD maps to "effective", while
     * the key "effectiveperiod" belongs to EFFECTPERIOD_PERIOD.
     */
    public static final String EFFECTPERIOD  = "effective";
    public static final String EFFECTPERIOD_YEAR = "effectiveyear";
    public static final String EFFECTPERIOD_PERIOD = "effectiveperiod";
    public static final String EFFECTPERIOD_YEAR_SCOPE = "yearscope";
    public static final String EFFECTPERIOD_APPLYTYPE  = "applytype";

    /**
     * The inv elim adjust catalog
     */
    public static final String ADJUSTCATALOG = "adjustcatalog";

    /**
     * 模板所有选择字段的字符串拼接
     */
    public static String getAllSelectFields() {
        // Yields ten keys in this order, comma separated:
        // "id,creator,createtime,model,billno,templatecatalog,scenario,billstatus,name,invelimtplentry".
        // STATUS contributes "billstatus", and keys such as MODIFIER, REMARK or INVRELATYPE are
        // left out, so a query that needs them must append them itself.
        return new StringJoiner(",")
                .add(ID)
                .add(CREATOR)
                .add(CREATE_TIME)
                .add(MODEL)
                .add(BILLNO)
                .add(TEMPLATE_CATALOG)
                .add(SCENARIO)
                .add(STATUS)
                .add(NAME)
                .add(INVELIMTPLENTRY)
                .toString();
    }

    /**
     * 联查我方单位的枚举
     */
    public enum MyCompanyType {
        /**
         * 投资单位
         */
        HOLDER("1", new MultiLangEnumBridge("投资单位", "InvElimTemplateConstant_1", "fi-bcm-common")),
        /**
         * 被投资单位
         */
        INVESTORG("2", new MultiLangEnumBridge("被投资单位", "InvElimTemplateConstant_2", "fi-bcm-common")),
        /**
         * 不区分我方组织
         */
        NONE("3", new MultiLangEnumBridge("不区分我方组织", "InvElimTemplateConstant_5", "fi-bcm-common")),

        /**
         * 成员 (维度）
         */
        MEMBER("4", new MultiLangEnumBridge("成员", "InvElimTemplateConstant_4", "fi-bcm-common")),

        /**
         * 成员实体(基础资料)
         */
        MEMBER_BASE("5", new MultiLangEnumBridge("成员实体", "InvElimTemplateConstant_6", "fi-bcm-common")),
        /**
         * Closes the constant list; the comma after MEMBER_BASE is legal, so new constants can be
         * added above this line.
         */
        ;

        /**
         * Code for the choice, "1" to "5"; unlike InterCompanyType, this enum also has MEMBER_BASE
         * with "5".
         */
        private String type;

        private MultiLangEnumBridge desc;

        MyCompanyType(String type, MultiLangEnumBridge desc) {
            this.type = type;
            this.desc = desc;
        }

        public String getType() {
            return type;
        }

        /**
         * Resolves the label through the bridge on every call rather than caching it.
         */
        public String getDesc() {
            return desc.loadKDString();
        }

        /**
         * Matches on the constant name, case-sensitively, and returns its code, for example
         * "INVESTORG" gives "2". A null, lower-case or unknown name such as "investorg" gives the
         * empty string rather than null.
         */
        public static String getTypeByName(String name) {
            Optional<MyCompanyType> first = Arrays.stream(MyCompanyType.values()).filter(s -> Objects.equals(name, s.name())).findFirst();
            if (first.isPresent()) {
                return first.get().getType();
            }
            return "";
        }
    }

    /**
     * 联查往来组织的枚举
     */
    public enum InterCompanyType {
        /**
         * 投资单位
         *
         */
        HOLDER("1", new MultiLangEnumBridge("投资单位", "InvElimTemplateConstant_1", "fi-bcm-common")),
        /**
         * 被投资单位
         */
        INVESTORG("2", new MultiLangEnumBridge("被投资单位", "InvElimTemplateConstant_2", "fi-bcm-common")),
        /**
         * 不区分往来组织
         */
        NONE("3", new MultiLangEnumBridge("不区分往来组织", "InvElimTemplateConstant_3", "fi-bcm-common")),

        /**
         * 成员 (维度）
         */
        MEMBER("4", new MultiLangEnumBridge("成员", "InvElimTemplateConstant_4", "fi-bcm-common"));
        /**
         * Codes "1" to "4". HOLDER and INVESTORG reuse the same resource keys as in MyCompanyType,
         * while NONE has its own label key.
         */
        private String type;

        private MultiLangEnumBridge desc;

        InterCompanyType(String type, MultiLangEnumBridge desc) {
            this.type = type;
            this.desc = desc;
        }

        public String getType() {
            return type;
        }

        /**
         * The label text comes from the bridge each time it is asked for.
         */
        public String getDesc() {
            return desc.loadKDString();
        }

        /**
         * Same lookup as MyCompanyType.getTypeByName: an exact name match yields the code and
         * anything else the empty string. So "MEMBER_BASE", valid for the other enum, yields ""
         * here.
         */
        public static String getTypeByName(String name) {
            Optional<InterCompanyType> first = Arrays.stream(InterCompanyType.values()).filter(s -> Objects.equals(name, s.name()))
                    .findFirst();
            if (first.isPresent()) {
                return first.get().getType();
            }
            return "";
        }
    }

}
