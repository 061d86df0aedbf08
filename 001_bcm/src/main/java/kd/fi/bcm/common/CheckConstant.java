/*
 * Collects the names and codes used by the check features: form identifiers for check templates,
 * records and balances, and the preset dimension field lists. It also holds split characters, flag
 * values and special control keys. The four preset field lists line up by position, each holding
 * six names numbered 1 to 6, so index 2 gives com_dim3, elimdim3, dim3 and dimNumber3. Those four
 * lists are unmodifiable views built at class load. noLeafNodeList is a plain Arrays.asList view,
 * so its size is fixed but set can still replace an entry.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CheckConstant {

    /**
     * Unmodifiable, so add, remove or set throw UnsupportedOperationException; the position in the
     * list, not a lookup, ties each name to its slot number.
     */
    public static final List<String> PRESET_COM_DIMFIELDS = Collections.unmodifiableList(Arrays.asList("com_dim1", "com_dim2", "com_dim3", "com_dim4", "com_dim5", "com_dim6"));

    public static final List<String> PRESET_ELIM_DIMFIELDS = Collections.unmodifiableList(Arrays.asList("elimdim1", "elimdim2", "elimdim3", "elimdim4", "elimdim5", "elimdim6"));

    public static final List<String> PRESET_DIMFIELDS = Collections.unmodifiableList(Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));

    public static final List<String> PRESET_DIMNUMBERS = Collections.unmodifiableList(Arrays.asList("dimNumber1", "dimNumber2", "dimNumber3", "dimNumber4", "dimNumber5", "dimNumber6"));
    // 校验模板
    public static final String FORM_CHECKTMPL = "bcm_checktmpl";
    // 校验模板项目
    public static final String FORM_CHECKTMPLENTRY = "bcm_checktmplentry";
    // 校验模板分配
    public static final String FORM_CHECKTMPL_ASSIGN = "bcm_checktmplassign";
    // 校验模板分配下的分录
    public static final String FORM_CHECKTMPLASSIGN_ENTRY = "bcm_checktmplassignentry";
    // 校验模版目录
    public static final String FORM_CHECKTMPLCATALOG = "bcm_checktmplcatalog";
    // 校验记录实体
    public static final String FORM_CHECKRECORD_ENT = "bcm_checkrecord";
    // 校验记录(单据)
    public static final String FORM_CHECKRECORD = "bcm_checkrecord";
    // 校验结果(分录)
    public static final String FORM_CHECKRECORDENTRY = "bcm_checkrecordentry";

    /**
     * Its value repeats the form identifier bcm_checkrecord with an id suffix, so it does not
     * collide with FORM_CHECKRECORD when both are used as keys.
     */
    public static final String BCM_CHECKRECORDID = "bcm_checkrecordid";
    // 勾稽校验结果
    public static final String FORM_CHECKBALANCE = "bcm_checkbalance";
    // 校验模板布局
    public static final String FORM_CHECKTMPLLAYOUT = "bcm_checktmpl_layout";
    // 校验智能提醒
    public static final String FORM_CHECKSMARTNOTICE = "bcm_checksmartnotice";

    /**
     * Stored as char rather than String. Neither @ nor & is a regex metacharacter, so
     * String.valueOf(SPLIT_KEY) also works unchanged as a String.split pattern.
     */
    public static final char SPLIT_KEY = '@';

    public static final char SPLIT_ENT = '&';

    public static final String KEY_DIM = "dim";

    public static final String KEY_ELIMDIM = "elimdim";

    public static final String CTL_DETAILSCOPE = "detailscope";

    public static final String CTL_ELIMDETAILSCOPE = "elimdetailscope";

    public static final String CHECKTMPL_PERM = "checkTmplPerm";

    public static final String CHECKTMPL_LEMOVE = "bcm_checktmplmove";

    public static final String CHECKTMPL_LAYOUT = "bcm_checktmpllayout";

    public static final String CHECKTMPL_LAYOUTFROM = "bcm_checktmpllayoutfrom";

    /**
     * Fixed size at four entries; contains performs a linear, case-sensitive match against these
     * member numbers.
     */
    public static final List<String> noLeafNodeList = Arrays.asList("ICEntity", "ICOEntity", "ICTotal", "InternalCompany");

    public static final String DIFFITEM_1 = "1001";

    public static final String DIFFITEM_2 = "1002";

    public static final String DC_0 = "101";

    public static final String DC_1 = "102";
    // 自动勾稽
    public final static int CHECKTMPL_ISLINKAGE_AUTO = 1;
    // 手动触发
    public final static int CHECKTMPL_ISLINKAGE_MANNAL = 0;
    // 不勾稽
    public final static int CHECKTMPL_ISLINKAGE_NONE = 2;
    // 勾稽方案禁用标记
    public final static String CHECKTMPL_DISABLE = "0";
    // 勾稽方案启用标记
    public final static String CHECKTMPL_ENABLE = "1";

    // 校验执行位置 - 主界面校验按钮
    public static final String CHECKEXECUTETYPE_MAINPAGE = "0";
    // 校验执行位置 - 合并执行
    public static final String CHECKEXECUTETYPE_MERGE = "1";

    public static final String KEY_CHECK_DELETED_ADJUSTDATAS = "deleted_AdjustDatas";

    public static final String KEY_CHECK_ADDED_ADJUSTDATAS = "addeded_AdjustDatas";

    /**
     * The three data-scope codes are the strings 0, 1 and 2, so they must be compared with equals
     * on strings, not parsed as numbers.
     */
    public static final String CHECK_DATA_MYOP = "0"; //我的&我操作的

    public static final String CHECK_DATA_MY = "1"; //我的

    public static final String CHECK_DATA_OP = "2"; //我操作的


    /**
     * With a size of 10,000, splitting 25,000 items gives chunks of 10,000, 10,000 and 5,000.
     */
    public static final int DB_BATCH_SIZE = 10000;

    // 合并剥离是否自动抵销 - 否
    public final static String ISAUTOELIM_MANUAL = "0";
    /**
     * The automatic setting sits between ISAUTOELIM_MANUAL 0 and ISAUTOELIM_SUM 2. All three are
     * strings, so a stored integer 1 would not equal this value.
     */
    public final static String ISAUTOELIM_AUTO = "1";
    // 合并剥离自动抵销设置为否时，按求和列出
    public final static String ISAUTOELIM_SUM = "2";

    // 组织处置 - 下期
    public static final String CHECK_ORG_DISPOSAL_NEXTPERIOD = "0";
    // 组织处置 - 本期
    public static final String CHECK_ORG_DISPOSAL_CURRPERIOD = "1";
    // 组织处置 - 下年
    public static final String CHECK_ORG_DISPOSAL_NEXTYEAR = "2";

    // 特殊控制key
    public static final Long CHECKCONTEXT_CONTROL_ALLINONESUBMIT = -1L;

    /**
     * These control keys are negative boxed Long values from -1 to -4. Long.valueOf caches small
     * values, so == happens to match here, but equals is the comparison that holds for any Long.
     */
    public static final Long CHECKCONTEXT_CONTROL_ENTRYSTATUS = -2L;

    public static final Long CHECKCONTEXT_CONTROL_NOTEMPLATE = -3L;

    public static final Long CHECKCONTEXT_CONTROL_SCENEVERSION = -4L;
}
