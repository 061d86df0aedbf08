/*
 * Names the string keys used to pass values through the check process: participating organizations
 * and their schemes, reports and their processes, templates and formulas, currencies, and check
 * results. All members except three are String keys. The Integer constants CHECK_ORG_ERPT,
 * CHECK_ORG_RPT and CHECK_PARENT_ORG_ERPT carry the values 1, 2 and 3. The class holds no state or
 * logic, so what each key means depends entirely on the code that puts and reads a value under it.
 */
package kd.fi.bcm.common;

/**
 * Unlike CheckConstant, this class is neither final nor given a private constructor, so it can be
 * instantiated or subclassed even though every member is static.
 */
public class ChkCtxConstant {
    // 校验数据来源
    public static final String CHK_SOURCE_TYPE = "chksourcetype";
    // 当前参与校验的组织集合
    public static final String ORG_LIST = "chk_org_list";
    // 组织下对应的校验方案
    public static final String ORG2TEMPNUMS = "org2TempNums";
    // 当前方案
    public static final String CSL_SCHEME_ID = "cslSchemeId";
    // 原组织
    public static final String ORIGINAL_ORG_ID = "originalOrgId";
    // 当前组织
    public static final String ORG_ID = "orgId";
    // 当前组织数组
    public static final String ORG_IDS = "orgIds";
    // 上级组织
    public static final String ORG_P_ID = "orgparent";
    /**
     * Pairs with ORG_P_ID: one key holds the parent organization's id and this one its number, as
     * the values orgparent and orgpnumber show.
     */
    public static final String ORG_P_NUMBER = "orgpnumber";
    //跳过校验
    public static final String SKIPCHECK = "skipcheck";
    // 当前校验涉及报表列表
    public static final String REPORT_IDS = "reportIds";
    /**
     * These three keys share the report_process prefix and differ only by suffix, so a typo in the
     * suffix silently selects a different entry.
     */
    public static final String REPORT_PROCESS = "report_process";
    public static final String REPORT_PROCESS_MODE = "report_process_mode";
    public static final String REPORT_PROCESS_LIST = "report_process_list";
    // 校验周期状态
    public static final String MC_STS = "mcstatus";
    /**
     * Boxed Integer values 1 to 3. They fall within the Integer cache, yet equals or intValue is
     * the comparison that stays correct for any value.
     */
    public static final Integer CHECK_ORG_ERPT = 1;
    public static final Integer CHECK_ORG_RPT = 2;
    public static final Integer CHECK_PARENT_ORG_ERPT = 3;
    public static final String FILL_CURRENCY = "fillCurrency";
    public static final String CLICK_CHECK = "clickCheck";
    /**
     * Same value, temp, as BCMConstant.CHECK_TEMP, so values stored under either constant share
     * one key.
     */
    public static final String CHECK_TEMP = "temp";
    public static final String BATCH_CHECK_TEMP = "batchChkTmp";
    public static final String REPORT_FORMULAID2REPORTID = "report_formulaid2reportid";
    public static final String NEEDCHECK_FORMULALIST = "needcheckformulalist";
    public static final String BATCH_CHECK_ORG_SETTING = "batchcheckorg";
    public static final String REPORT_TYPE = "reporttype";
    public static final String SELECT_TEMPLATE_LIST = "selecttemplatelist";
    /**
     * The batch keys that follow are short lower-case or camel-case words such as tempmap and
     * orgmap. Each must be read back with exactly the same text it was stored under.
     */
    public static final String BATCH_TEMP_MAP = "tempmap";
    public static final String BATCH_TEMP_NUMBERS = "tempnumbers";
    public static final String BATCH_SELECT_ORGS = "selectorgids";
    public static final String BATCH_ORG_MAP = "orgmap";
    public static final String BATCH_CKMS = "ckms";
    public static final String BATCH_ORG_CURRENCY = "org2Currency";
    public static final String BATCH_NO_REPORT_SETTING = "noreportsetting";
    public static final String BATCH_FORMULAID_PROCESS = "batchformulaid2process";
    // 每个校验方案的使用模板
    public static final String BATCH_TEMP_FORMULAID = "temp2formulaid";
    public static final String BATCH_FIRSTVERSION_MAP = "firstversionmap";
    // 组织对应的校验模板信息
    public static final String BATCH_ORG_CHKTMP_MAP = "org2ChkTmpMap";
    /**
     * The singular key tmpId and the plural tmpIds are separate entries, so one id and a
     * collection of ids can be held side by side.
     */
    public static final String TEMPLATE_ID = "tmpId";
    public static final String TEMPLATE_IDS = "tmpIds";
    // 获取勾稽关系下所有模板
    public static final String ALL_TEMPLATE = "alltemplate";
    // 勾稽关系下涉及模板对应的行列数据
    public static final String MEMBER_DATA = "memberData";
    /**
     * processIds and processlist are distinct keys with different casing styles, so they never
     * overwrite each other.
     */
    public static final String PROCESS_IDS = "processIds";
    public static final String PROCESS_LIST = "processlist";
    public static final String BP_NUMBER_2_ID = "bp_Number2Id";
    /**
     * ecCurrency and pcCurrency differ only in their first letter, so each must be written exactly
     * to avoid reading the other currency.
     */
    public static final String EC_CURRENCY = "ecCurrency";
    public static final String PC_CURRENCY = "pcCurrency";


    // 是否有校验公式
    public static final String NO_FORMULA = "noFormula";
    // 组织下的公式信息
    public static final String CSB = "csb";

    // 全部校验结果
    public static final String ALL_RESULT_KEY = "allresultkey";
    // 新报表校验后标记
    public static final String NEW_REPORT_AFTER_CHK = "newReportAfterCheck";
    // 老报表校验后标记
    public static final String OLD_REPORT_AFTER_CHK = "oldReportAfterCheck";
}
