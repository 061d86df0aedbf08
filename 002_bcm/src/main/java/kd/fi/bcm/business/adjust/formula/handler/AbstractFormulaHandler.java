package kd.fi.bcm.business.adjust.formula.handler;

import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * 调整公式处理器基类: a handler completes or resolves the calls of one formula function (its name)
 * on an adjustment detail line.
 */
public abstract class AbstractFormulaHandler {

    /**
     * Resolves one function (or reference) expression of the line's formula and returns the
     * expression to put in its place.
     */
    public abstract Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line);

    /**
     * The function name the handler is registered under.
     */
    public abstract String getName();

    /**
     * Resolves the nested expression with the registered handlers.
     */
    protected Expression walkExpress(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        // Lets a handler resolve arguments that are themselves function calls before it uses them.
        return AdjustFormulaParseHelper.parseExpress(ctx, expr, line);
    }

    /**
     * Delegates to the shared helper so every handler reads parameters the same way.
     */
    protected String handelParam(Object p) {
        return AdjustFormulaParseHelper.handelParam(p);
    }

    /**
     * A parameter is blank when its text, without quotes and surrounding spaces, is empty.
     */
    protected boolean isBlank(Object param) {
        return StringUtils.isBlank(handelParam(param));
    }
}
