/*
 * Holds shared constants for the bcm module: parameter, form and cache keys, preset business-rule
 * and report-template numbers, fixed BigDecimal values and one database route. Most members are
 * plain literals, but PRESET_CREATE_TIME, DBROUTE and the BigDecimal values are built once when
 * the class loads, and every reader shares those same instances. The localized display names of
 * the preset rule scripts are not stored in fields. Getter methods call ResManager.loadKDString
 * each time, so the text follows the current language resources. Each number constant pairs with
 * the getter of the same stem, for example BS_BIZRULE_NUMBER with getBS_BIZRULE_NAME.
 */
package kd.fi.bcm.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.util.DateUtils;

/**
 * Final, with a private constructor that throws, so the class serves only as a holder of static
 * members.
 */
public final class BCMConstant {

    public static final String KEY_DIM_FLAG = "KEY_DIM_FLAG";
    public static final String KEY_EXT_FLAG = "KEY_EXT_FLAG";
    public static final String KEY_EXT_FLOAT_FLAG = "KEY_EXT_FLOAT_FLAG";
    public static final String KEY_DIM_FLAG_ASSIST = "DIM_ASSIST";
    public static final String KEY_MEMB_HASREDIRECT = "MEMB_HASREDIRECT";

    /**
     * Throws IllegalStateException with a localized message even when reached through reflection,
     * so no instance can exist.
     */
    private BCMConstant() {
        throw new IllegalStateException(ResManager.loadKDString("BCMConstant类为常量类，无法继承和实例化。", "BCMConstant_0", "fi-bcm-common", new Object[0]));
    }

    public static final int rootLevel = 1;
    public static final long PRESET_CREATOR = 1L;
    /**
     * Evaluated once at class load through DateUtils.getPresetTime, so every reference sees the
     * same Date object for the life of the JVM.
     */
    public static final Date PRESET_CREATE_TIME = DateUtils.getPresetTime();
    public static final String ORGREALNAMES = "orgrealnames";
    /**
     * A single DBRoute for the route key bcm, created at class load and shared through this field.
     */
    public static final DBRoute DBROUTE = new DBRoute("bcm");
    /**
     * Six matches the six entries in each preset dimension field list in CheckConstant, such as
     * dim1 to dim6.
     */
    public static final int MAX_DIMENSION_COUNT = 6;
    public static final int FIRST_YEAR = 1997;
    public static final String FRONT_RULE_CAT_NUMBER = "FrontRuleCat";
    public static final String BACK_SCRIPT_CAT_NUMBER = "BackScriptCat";
    public static final String FROM_TEMPLATE_CAT_NUMBER = "FromTemplateCat";
    // 资产负债表业务规则脚本
    public static final String BS_BIZRULE_NUMBER = "PresetRule01";
    // 利润脚本
    public static final String PL_BIZRULE_NUMBER = "PresetRule02";
    // 现金流脚本
    public static final String CF_BIZRULE_NUMBER = "PresetRule03";

    /**
     * This is a method rather than a constant so that the name is loaded under key BCMConstant_1
     * of the fi-bcm-common bundle at call time, in the current language. The same pattern, with
     * keys BCMConstant_2 and BCMConstant_3, serves the profit and cash-flow rules below.
     */
    public static String getBS_BIZRULE_NAME() {
        return ResManager.loadKDString("资产负债表业务规则脚本", "BCMConstant_1", "fi-bcm-common", new Object[0]);
    }

    public static String getPL_BIZRULE_NAME() {
        return ResManager.loadKDString("利润表业务规则脚本", "BCMConstant_2", "fi-bcm-common", new Object[0]);
    }

    public static String getCF_BIZRULE_NAME() {
        return ResManager.loadKDString("现金流量表业务规则脚本", "BCMConstant_3", "fi-bcm-common", new Object[0]);
    }

    /**
     * 资产负债表-已执行新准则-带取数公式业务规则脚本
     */
    public static final String BS_FORMULA_EXECUTE_BIZRULE_NUMBER = "PresetRule04";
    /**
     * 资产负债表-未执行新准则-带取数公式业务规则脚本
     */
    public static final String BS_FORMULA_UNEXECUTE_BIZRULE_NUMBER = "PresetRule05";
    /**
     * 现金流量表-带取数公式业务规则脚本
     */
    public static final String CF_FORMULA_BIZRULE_NUMBER = "PresetRule06";
    /**
     * 利润表-已执行新准则-带取数公式业务规则脚本
     */
    public static final String PL_FORMULA_EXECUTE_BIZRULE_NUMBER = "PresetRule07";
    /**
     * 利润表-未执行新准则-带取数公式业务规则脚本
     */
    public static final String PL_FORMULA_UNEXECUTE_BIZRULE_NUMBER = "PresetRule08";


    /**
     * These five getters pair with PresetRule04 to PresetRule08 in declaration order and use
     * resource keys BCMConstant_4 to BCMConstant_8.
     */
    public static String getBS_FORMULA_EXECUTE_BIZRULE_NAME() {
        return ResManager.loadKDString("资产负债表（已执行新准则-携带取数公式）业务规则脚本", "BCMConstant_4", "fi-bcm-common", new Object[0]);
    }

    public static String getBS_FORMULA_UNEXECUTE_BIZRULE_NAME() {
        return ResManager.loadKDString("资产负债表（未执行新准则-携带取数公式）业务规则脚本", "BCMConstant_5", "fi-bcm-common", new Object[0]);
    }

    public static String getCF_FORMULA_BIZRULE_NAME() {
        return ResManager.loadKDString("现金流量表（携带取数公式）业务规则脚本", "BCMConstant_6", "fi-bcm-common", new Object[0]);
    }

    public static String getPL_FORMULA_EXECUTE_BIZRULE_NAME() {
        return ResManager.loadKDString("利润表（已执行新准则-携带取数公式）业务规则脚本", "BCMConstant_7", "fi-bcm-common", new Object[0]);
    }

    public static String getPL_FORMULA_UNEXECUTE_BIZRULE_NAME() {
        return ResManager.loadKDString("利润表（未执行新准则-携带取数公式）业务规则脚本", "BCMConstant_8", "fi-bcm-common", new Object[0]);
    }

    // 资产负债表模版
    public static final String BS_TEMPLATE_NUMBER = "BS";
    // 现金流量表模版
    public static final String CF_TEMPLATE_NUMBER = "CF";
    // 利润表模版
    public static final String PL_TEMPLATE_NUMBER = "PL";


    /**
     * 资产负债表-已执行新准则-携带取数公式模版
     */
    public static final String BS_FORMULA_EXECUTE_TEMPLATE_NUMBER = "BS_FORMULA_EXECUTE";
    /**
     * 资产负债表-未执行新准则-携带取数公式模版
     */
    public static final String BS_FORMULA_UNEXECUTE_TEMPLATE_NUMBER = "BS_FORMULA_UNEXECUTE";
    /**
     * 现金流量表-携带取数公式模版
     */
    public static final String CF_FORMULA_TEMPLATE_NUMBER = "CF_FORMULA";
    /**
     * 利润表-已执行新准则-携带取数公式模版
     */
    public static final String PL_FORMULA_EXECUTE_TEMPLATE_NUMBER = "PL_FORMULA_EXECUTE";
    /**
     * 利润表-未执行新准则-携带取数公式模版
     */
    public static final String PL_FORMULA_UNEXECUTE_TEMPLATE_NUMBER = "PL_FORMULA_UNEXECUTE";

    /**
     * Built from the string 0.0, so its scale is 1. BigDecimal.equals also compares scale, so
     * Zero.equals(BigDecimal.ZERO) is false while Zero.compareTo(BigDecimal.ZERO) returns 0.
     */
    public static final BigDecimal Zero = new BigDecimal("0.0");

    /**
     * Also has scale 1, and multiply adds scales, so Hundred.multiply(new BigDecimal("0.25"))
     * gives 25.000 with scale 3.
     */
    public static final BigDecimal Hundred = new BigDecimal("100.0");

    /**
     * Scale 1 like Zero and Hundred, so compare it with compareTo rather than equals when the
     * other side may carry a different scale.
     */
    public static final BigDecimal One = new BigDecimal("1.0");

    /**
     * Has the same value, temp, as ChkCtxConstant.CHECK_TEMP, so a key written with either
     * constant matches the other.
     */
    public static final String CHECK_TEMP = "temp";

    public static final String CHECK_TEMP_NUMBER = "@TMP";

    public static final String FILTER = "filter";

    public static final String FSP_APPNUM = "FormShowParam_appNum";

    public static final String FSP_DIM = "FormShowParam_dimension";

    public static final String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";

    public static final String CUSTOM_QFILTER_DIMOBJ = "CustomQFilter_DimObjIds";

    public static final String CTRLTYPE_NAME = "FormShowParam_CtrlType_Name";

    public static final String CUSTOMFILTER_ROLEIDS = "CustomFilter_RoleIds";

    /**
     * The six dialog-type values are distinct upper-case words, so an exact, case-sensitive string
     * match selects at most one of them.
     */
    public static final String MERGE_DIALOGTYPE_CAL = "CAL";

    public static final String MERGE_DIALOGTYPE_CONVERT = "CONVERT";

    public static final String MERGE_DIALOGTYPE_SUM = "SUM";

    public static final String MERGE_DIALOGTYPE_CONTRIBUTE = "CONTRIBUTE";

    public static final String MERGE_DIALOGTYPE_MERGEONE = "MERGEONE";

    public static final String MERGE_DIALOGTYPE_BACK = "BACK";

    public static final String BASECURRENCY = "BaseCurrency";

    public static final String BASEYEARVAR = "varbaseforeb";

    public static final String CON_HEADJSON = "varjsonforeb";

    public static final String CON_YEARVARPREFIX = "@Y";

    public static final String CON_TYPEVARPREFIX = "@D";

    public static final String CON_VERSTIONVARPREFIX = "@V";

    public static final String CACHE_NODE_PREFIX = "cache_node_prefix";
    public static final String ALL_IN_ONE_THREAD = "all_in_one_thread";

    public static final String ALL_IN_ONE_THREAD_INVEST = "all_in_one_thread_invest";

    // 是否强制执行
    public static final String ISFORCEEXEC = "isForceExec";

    /**
     * Kept as one literal so every caller receives the identical string; nothing in this class
     * reads or checks its content.
     */
    public static final String EMPTY_SPREADJSON = "base64H4sIAAAAAAAAA6VSTUsDMRD9KzLnUtKilxxtES9aUPSe7s62wWlSkmw/KD0WQenJXyB4EITePPpvXMF/4STd1oMeBC9J5k3y3sybLGCCzmtrQEKr3RRNAQ1QRHZ65dF1nRp0nR2DLBR5rDMdawLOwhmacp8Iqn8ZnB5fa6/7hHvcDxGDB7mAj9dNdff8ebuuntbV40u1WkXUqBFf/i3ZABelShNAtoUQDcgslSNTQ0dtriYLeoIXdgqytYs6lkAeckFDTMy9otAZMluugoqKORaqpNDl8NzmGCEf5pQOhY3UbMR4dlBt7t/fHqBmOtlmjm0+Z4hsdoN53eRyuUy1nqLK2bI/yPxgTBTc3n8pPBKyC9Ykx0VcXO3Ot5mtJJVM4n0H8mtCMwjD7Xk7aCTq8f8oKJLUE9UmxxlIwYJfmMo91j0CAAA=";

    /**
     * Wrapped in Collections.unmodifiableList, so add, remove or set throw
     * UnsupportedOperationException. The 27 codes keep their listed order, so indexOf is stable:
     * CY is 0 and QDL is 26.
     */
    public static final List<String> FETCHTYPE_NUMBER = Collections.unmodifiableList(Arrays.asList("CY", "JFCY", "DFCY", "C", "AC", "JC", "DC", "Y",
            "AY", "JY", "DY", "QMJF", "QMDF", "FS", "SY", "JF", "DF", "LJ", "SL", "JL", "DL", "QC", "QY", "QJF", "QDF", "QJL", "QDL"));

    public static final String INVCHANGEFORMULACACHE = "invchangeformulacache";
    /**
     * Holds only a path that starts with a slash, with no scheme or host.
     */
    public static final String OLAP_URI = "/bos-olap-webserver/services/httpolap";
    /**
     * Ends with a colon so an id can be appended directly after it.
     */
    public static final String TRACE_ID = "traceId:";
    public static final String CELL_ID = "cid";

    /**
     * The key is the short form c_f, so lookups must use this exact text rather than the field
     * name.
     */
    public static final String IS_CHANGEFORMULA = "c_f";
    public static final String RECOVER_ORG_TEMPLATE = "recoverOrgTemplate";
    public static final String RPT_IGNORE_ERROR = "rptignorerror";

    public static final String TEMPLATE_DIS_PERMCLASS = "template_dis_permclass";
    public static final String NO_MERGE_NODE_IDS = "noMergeNodeIds";
    public static final String NO_PERM_NODE_IDS = "noPermNodeIds";
    public static final String FILTER_VERSION_NODE_IDS = "filterVersionNodeIds";
    public static final String ALLNULL = "allnull";
    public static final int dcpoolsize = 5;


    // 按条件批量修改常设辅助字段
    public static final String COMMON_ASSIST_NUMBER = "commonAssistNumber";

    // 按条件批量修改常设辅助字段
    public static final String COMMON_ASSIST_NAME = "commonAssistName";

    // 按条件批量修改科目表字段
    public static final String ACCOUNT_TABLE_NUMBER = "accountTableNumber";

    // 按条件批量修改科目表字段
    public static final String ACCOUNT_TABLE_NAME = "accountTableName";

    //固定值key
    public static final String COMMON_ASSIST_KEY = "commonAssistKey";

    // 锁定公式传参
    public static final String LOCK_FORMULA = "lockFormula";

    // 是否支持浮动传参
    public static final String IS_SUPPORT_FLOAT = "isSupportFloat";

    public static final String FLOAT_PARAM = "floatParam";

    // 公式引擎传参 cellvalue
    public static final String CELL_VALUE = "cellvalue";

    // 表单插件模块名
    public static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    // 忽略是否锁定传参 true 不做控制
    public static final String IGNORE_LOCK = "ignoreLock";

    // 作为公式引擎的执行出参
    public static final String IS_LOCK_EXCEPTION = "isLockException";

    // 按期间分页标识
    public static final String PERIOD_TYPE = "Period";

    // 按年分页标识
    public static final String YEAR_TYPE = "Year";

    // 按组织和期间分页
    public static final String ORG_PERIOD = "ORG_PERIOD";

    // 按组织和年分页
    public static final String ORG_YEAR = "ORG_YEAR";

    // 按年和期间分页
    public static final String YEAR_PERIOD = "YEAR_PERIOD";

    // 按组织、年和期间分页
    public static final String ORG_YEAR_PERIOD = "ORG_YEAR_PERIOD";

    /**
     * The combined paging tags above are upper-case words joined by underscores, while PERIOD_TYPE
     * and YEAR_TYPE use mixed case (Period, Year). String comparisons against them must match that
     * case exactly.
     */
    public static final String ORG_TYPE = "ORG";

}
