/*
 * Rewrites a cell range such as A1:B3 in a float-row formula so that both corners follow the
 * current calculation line. Each corner is copied into a temporary ReferenceExpr, walked as a
 * float reference, and its new row and column written back into the same AreaExpr. Any failure
 * turns the whole range into an error text expression.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class AreaFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // The cast happens inside no try, so an input that is not an AreaExpr throws here instead
        // of becoming the error text below.
        AreaExpr areaExpr = (AreaExpr) expr;
        try {

            ReferenceExpr newRef = new ReferenceExpr();

            newRef.setCol(areaExpr.getStart_col());
            newRef.setRow(areaExpr.getStart_row());
            newRef.setColRel(areaExpr.isFirstColRel());
            newRef.setRowRel(areaExpr.isFirstRowRel());

            // Only column and row are copied back; the range's relative flags are left as they
            // were.
            newRef = (ReferenceExpr) walkFloatExpress(ctx, newRef, line);
            areaExpr.setStart_col(newRef.getCol());
            areaExpr.setStart_row(newRef.getRow());

            // The object returned by the first walk is reused for the end corner, so every field
            // it needs is overwritten first.
            newRef.setCol(areaExpr.getEnd_col());
            newRef.setRow(areaExpr.getEnd_row());
            newRef.setColRel(areaExpr.isLastColRel());
            newRef.setRowRel(areaExpr.isLastRowRel());

            newRef = (ReferenceExpr) walkFloatExpress(ctx, newRef, line);
            areaExpr.setEnd_col(newRef.getCol());
            areaExpr.setEnd_row(newRef.getRow());

            return areaExpr;

        } catch (Throwable t) {
            // Any exception from either walk yields this localized message as a string expression
            // in place of the range.
            return new StringExpr(ResManager.loadKDString("单元格范围解析失败，请检查公式。", "FloatAreaFormulaHandler_1", "fi-bcm-business", new Object[0]));
        }

    }

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // Ranges are only rewritten on the float path; the non-float path returns null.
        return null;
    }

    @Override
    public String getName() {
        return "AREA";
    }
}
