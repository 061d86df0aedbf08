/*
 * Key names for the dispatch parameter JSON; formulaName, param, commParam, ref_param, float_param
 * and commonAssistDim match the keys DispatchParams.toJson writes, and the rest are further key
 * strings kept beside them.
 */
package kd.fi.bcm.business.formula.dispatch;

/**
 * description: 参数常量
 */
public final class FormulaConstants {

    public static final String F_NAME = "formulaName";

    public static final String F_ID = "id";

    public static final String F_PARAM = "param";

    public static final String F_VAL = "v";

    /**
     * The map stored under this key also carries formulaParamNames, added by
     * DispatchParams.toJson.
     */
    public static final String F_COMMON_PARAM = "commParam";
    public static final String F_REF_PARAM = "ref_param";
    public static final String F_FLOAT_PARAM = "float_param";
    public static final String F_ORG = "org";

    public static final String F_Currency = "currency";

    public static final String F_FY = "fy";

    public static final String F_PERIOD = "period";
    public static final String SCOPE_PERIOD = "scopePeriod";
    public static final String F_PERIOD_TYPE = "period_type";

    public static final String F_Original_Period = "original_period";

    public static final String F_COMMON_DIMENSION = "commondimension";

    public static final String F_Start_Date = "startDate";

    public static final String F_End_Date = "endDate";

    public static final String COMMON_ASSIST_DIM = "commonAssistDim";

    public static final String LINK_TEMPLATE ="linkTemplate";
}
