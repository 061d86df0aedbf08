/*
 * Lists the property keys of the investment extension data records, which hold extension values in
 * separate text, number and date fields, with datatype naming the kind and sid tying a record to
 * its sheet entry. Most keys are lower case, but SCENARIO, YEAR and PERIOD are capitalized, and
 * EXT_DIM is the code "0". getSelectField bundles the keys used when reading those records.
 */
package kd.fi.bcm.common.constant.invest.invlimsheet;

import kd.bos.dataentity.resource.ResManager;

public class InvExtDataConstant {
    /**
     * Fails with a localized message naming the class, so this constants holder is never
     * instantiated.
     */
    private InvExtDataConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。","FormPluginConstant_0", "fi-bcm-common",
                new Object[]{this.getClass().getName()}));
    }

    /**
     * 拓展数据的主键id
     */
    public static final String ID="id";


    /**
     * invlimsheetentry BOS主键id,数据对应关系
     */
    public static final String S_ID = "sid";

    /**
     * 数据模型编码。
     */
    public static final String MODEL_NUMBER = "modelnumber";

    /**
     * 报表扩展字段分类。
     */
    public static final String EXTENDS_GROUP = "extendsgroup";

    /**
     * 数据模型。
     */
    public static final String DATA_MODEL = "datamodel";

    /**
     * 我方单位。
     */
    public static final String ORG = "org";

    /**
     * 往来单位。
     */
    public static final String INTERNAL_COMPANY = "internalcompany";

    /**
     * 实体。
     */
    public static final String ENTITY = "entity";

    /**
     * 工作底稿模板。
     */
    public static final String TEMPLATE_NUMBER = "templatenumber";


    /**
     * 关联关系类型。
     */
    public static final String RELATION_TYPE = "relationtype";


    /**
     * 投资分类。
     */
    public static final String RLT_CATEGORIZED = "categorized";


    /**
     * 拓展类型（主表、分录）用String类型表示。
     */
    public static final String EXT_TYPE = "exttype";

    /**
     *科目。
     */
    public static final  String ACCOUNT = "account";


    /**
     * 模板默认情景。
     */
    public static final String SCENARIO = "Scenario";

    /**
     * 年。
     */
    public static final String YEAR = "Year";

    /**
     * 期间。
     */
    public static final String PERIOD = "Period";

    /**
     * 拓展数据类型。文本、数字、日期。
     */
    public static final String DATA_TYPE = "datatype";

    /**
     * 文本拓展字段。用于拓展字段值的存储。
     */
    public static final String INV_TEXT_EXT = "textext";


    /**
     * 数值拓展字段。用于拓展字段值的存储。
     */
    public static final  String INV_NUM_EXT = "numext";

    /**
     * 日期拓展字段。用于拓展字段值的存储。
     */
    public static final String INV_DATE_EXT = "dateext";

    /**
     * 修改人。
     */
    public static final String MODIFIER_ID   = "modifierid";


    /**
     * 修改日期。
     */
    public static final  String MODIFY_DATE = "modifydate";


    /**
     * 拓展维度。
     */
    public static final  String EXT_DIM = "0";

    /**
     * extend selectFields.
     * @return selectFields.
     */
    public static String[] getSelectField() {
        // Builds a new seven-element array on each call: "account, internalcompany, entity,
        // datatype, relationtype, categorized, org", in that order. A caller can therefore change
        // its copy without affecting others; the value and id keys are not in it.
        return new String[] {ACCOUNT, INTERNAL_COMPANY, ENTITY,
                DATA_TYPE, RELATION_TYPE, RLT_CATEGORIZED, ORG};
    }

}
