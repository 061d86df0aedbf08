package kd.fi.bcm.business.adjust.formula.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 单元格引用处理器: an adjustment detail line stands outside any sheet, so a cell reference in its
 * formula cannot be resolved; it is replaced by a message saying so, which the calculation then
 * reports for the line.
 */
public class RefFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        // The reference is formatted into the message so the user sees which reference failed; its
        // parts are not walked.
        return new StringExpr(String.format(ResManager.loadKDString("调整分录公式不支持单元格引用：%s",
                "RefFormulaHandler_0", "fi-bcm-business", new Object[0]), expr));
    }

    @Override
    public String getName() {
        return "Ref";
    }
}
