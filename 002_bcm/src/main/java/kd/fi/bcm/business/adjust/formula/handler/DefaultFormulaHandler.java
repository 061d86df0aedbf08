/*
 * Handles function calls that have no handler of their own. Each parameter that is an Expression
 * is replaced by the result of the inherited walkExpress(ctx, expression, line), and the same call
 * object is returned.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.List;

import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 默认公式处理器
 */
public class DefaultFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        // default 遍历所有函数参数,检查是否有V公式,有的话,就进行V的公式的递解析
        if (expr instanceof FunctionExpr) {
            List<Object> params = ((FunctionExpr) expr).getParameters();
            for (int i = 0; i < params.size(); i++) {
                Object childExpr = params.get(i);
                if (childExpr instanceof Expression) {
                    // Parameters that are not expressions keep their place unchanged.
                    params.set(i, walkExpress(ctx, (Expression) childExpr, line));
                }
            }
            ((FunctionExpr) expr).setParameters(params);
        }
        return expr;
    }

    @Override
    public String getName() {
        // This handler is not put in the registry; AdjustFormulaParseHelper holds it separately as
        // its fallback.
        return "Default";
    }
}
