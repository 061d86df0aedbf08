package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * 投资底稿公式处理器: rewrites one kind of formula of an investment sheet for the line it is on,
 * and completes its parameters before it is calculated.
 */
public interface IFormulaHandler {

    /**
     * The formula resolved for the shareholding relation of the line.
     */
    Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line);

    /**
     * Completes the parameters of the formula from the calculation context before it is
     * calculated.
     */
    void dealBeforeCalFormula(ICalContext ctx, IFormula f);
}
