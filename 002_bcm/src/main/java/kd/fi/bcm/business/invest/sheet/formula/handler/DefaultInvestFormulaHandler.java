/*
 * Fallback handler that rewrites a function call by walking each argument that is itself an
 * expression, replacing it in place, on the normal or the float path. Literal arguments and
 * anything that is not a function call pass through unchanged. Its name is the fully qualified
 * class name.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class DefaultInvestFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return dealFormula(ctx, expr, line, false);

    }

    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return dealFormula(ctx, expr, line, true);
    }

    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line, boolean isFloatWalk) {
        if (expr instanceof FunctionExpr) {
            List<Object> params = ((FunctionExpr) expr).getParameters();
            Object childExpr;
            for (int i = 0; i < params.size(); i++) {
                childExpr = params.get(i);
                if (childExpr instanceof Expression) {
                    // Nested expressions are walked in place at their own index, so argument order
                    // and count are kept; an argument that is not an Expression, such as a
                    // literal, is left as it is.
                    params.set(i, this.walkExpress(ctx, (Expression) childExpr, line, isFloatWalk));
                }
            }

            ((FunctionExpr) expr).setParameters(params);
        }

        return expr;
    }

    @Override
    public String getName() {
        // Returns the fully qualified class name rather than a formula name.
        return this.getClass().getName();
    }

}
