package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * A function call of a calculation expression, e.g. V("A.1001","P.Rpt"): its name, parameters,
 * the code that stands for it in the encoded expression, and its result or failure.
 */
public interface IFormula {

    /**
     * The formula's name as registered (e.g. "Inv"), whatever case it was written in.
     */
    String getName();

    ParamList getParamList();

    /**
     * Replaces the parameters as a whole.
     */
    void initParam(ParamList paramList);

    /**
     * The code that stands for this call in the encoded expression.
     */
    String getUUID();

    void setUUID(String uuid);

    /**
     * Nesting depth in its expression: 0 for a top-level call, one more for each enclosing call.
     */
    int getCalcLevel();

    /**
     * FormulaPoolManager reads this to calculate deeper calls first.
     */
    void setCalcLevel(int level);

    Object getValue();

    void setValue(Object value);

    /**
     * Sets the calculated result.
     */
    void fillBack(Object value);

    Exception getException();

    /**
     * In Formula, this setting alone decides hasException. An ignored error goes through
     * setExceptionMsg instead.
     */
    void setException(Exception e);

    boolean hasException();

    /**
     * A message of an error that was ignored (the value went on as zero).
     */
    String getExceptionMsg();

    void setExceptionMsg(String msg);

    /**
     * A hint about the result (e.g. a member mapped to several source members, whose values were
     * added up).
     */
    String getTipLogMsg();

    void setTipLogMsg(String msg);

    /**
     * Index of the parameter that floats over the rows of a float area, -1 when there is none.
     */
    int getFloatParamIndex();

    /**
     * Whether the parameter at the index may take an exception as its value instead of failing the
     * formula (as IF's branches may).
     */
    boolean iSParamCanAccExp(int index);

    /**
     * Whether the formula resolves that parameter itself, so a nested reference in it is not replaced
     * by its value beforehand.
     */
    boolean hasHandleParamItemBySelf(ParamItem item, int index);
}
