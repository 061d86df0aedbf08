package kd.fi.bcm.business.model.formula;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A data collection formula the formula engine calculates: any expression of the engine's
 * functions (acct..., v..., arithmetic). When calculated in a batch, the engine's status of the
 * expression is kept with it and its value is read from that status.
 */
public class AcctJudgeFormula extends AbstractFormula {

    /**
     * Marked transient, so Java serialisation of the formula leaves the engine status out. A
     * deserialised copy holds null here.
     */
    private transient ExpressStatus resultStatus;

    public AcctJudgeFormula(String formulaStr) {
        super(formulaStr);
    }

    /** The engine's status of the formula registered for a batch calculation; null before. */
    public ExpressStatus getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(ExpressStatus resultStatus) {
        this.resultStatus = resultStatus;
    }

    /**
     * Calculates the formula alone for its organisation, year, period, scenario and currency (the
     * parameters orgNum, fyear, period, scenario, currency): a value becomes the result, a failure
     * the message and the exception.
     */
    @Override
    public void excute(Long modelId) {
        String cube = MemberReader.findModelNumberById(modelId);
        // A parameter that is absent reaches the context as null, not as the text "null".
        CalContext ctx = new CalContext(cube, text("orgNum"), text("fyear"), text("period"), text("scenario"), text("currency"));
        Object value = new CalculateService(ctx).singleCalculate(formulaStr);
        // A failure comes back as an Exception value. The result is then cleared so an earlier
        // value is not read as this one.
        if (value instanceof Exception) {
            exception = (Exception) value;
            // An exception without a message is reported by its class name, so a failure always
            // sets msg.
            msg = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            result = null;
        } else {
            result = value;
        }
    }

    /**
     * Any parameter value is turned into text by toString.
     */
    private String text(String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }
}
