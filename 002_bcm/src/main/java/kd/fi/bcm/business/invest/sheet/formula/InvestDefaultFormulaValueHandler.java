package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.ctx.IFormulaHandle;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.sheet.formula.handler.AbstractFormulaHandler;

/**
 * Completes the parameters of each formula of an investment sheet before it is calculated, through
 * the investment formula handler registered for the formula's name; formulas without one are left
 * as they are.
 */
public class InvestDefaultFormulaValueHandler implements IFormulaHandle {

    private final ICalContext ctx;

    public InvestDefaultFormulaValueHandler(ICalContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void handle(IFormula formula) {
        // The lookup upper-cases the name, so a formula name in any case finds its handler; a null
        // or unregistered name leaves the formula untouched.
        AbstractFormulaHandler handler = InvestFormulaParseHelper.getFormulaHandler(formula.getName());
        if (handler != null) {
            handler.dealBeforeCalFormula(ctx, formula);
        }
    }
}
