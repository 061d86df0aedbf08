/*
 * Resolves cell references inside investment sheet formulas. dealFloatFormula moves a reference to
 * where its cell lands after rows or columns float, using the count stored as inv_relation_count
 * on the book's first sheet. dealFormula records each source-to-target reference to catch cycles.
 * When the line asks for it, dealFormula also replaces the reference with the referenced cell's
 * formula or value.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSheetDataProvider;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class RefFormulaHandler extends AbstractFormulaHandler {
    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        ReferenceExpr newRef = ((ReferenceExpr) expr);
        // Along the flow direction, rows when isFlowRow holds and otherwise columns, the index is
        // the reference plus the line's offset. For example, take ref row 5, offset 2, line row 4
        // and float count 3. A relative ref moves to 7, and since 7 > 4 it then moves by 2 to 9.
        // An absolute ref stays at 5 and then moves to 7.
        if (ctx.isRefInDataPos(line.getRow(), line.getCol())) {
            if (ctx.isFlowRow()) {
                int newRefIndex = newRef.row + line.getOffset();
                if (newRef.isRowRel()) {
                    newRef.setRow(newRefIndex);
                    line.setHasRelativeCell(true);
                }
                if (newRefIndex > line.getRow()) {
                    int floatCount = (Integer) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
                    //被引用单元格被浮动之后的位置
                    newRef.setRow(newRef.row + floatCount - 1);
                }

            } else {
                int newRefIndex = newRef.col + line.getOffset();
                if (newRef.isColRel()) {
                    newRef.setCol(newRefIndex);
                    line.setHasRelativeCell(true);
                }
                if (newRefIndex > line.getCol()) {
                    int floatCount = (Integer) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
                    //被引用单元格被浮动之后的位置
                    newRef.setCol(newRef.col + floatCount - 1);
                }
            }
        } else {
            // Outside that position only relative references shift, by float count minus one, so a
            // count of 1 leaves them in place.
            int floatCount = (Integer) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
            if (ctx.isFlowRow()) {
                if (newRef.isRowRel()) {
                    newRef.setRow(newRef.row + floatCount - 1);
                }
            } else {
                if (newRef.isColRel()) {
                    newRef.setCol(newRef.col + floatCount - 1);
                }
            }
        }
        return newRef;
    }

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        ReferenceExpr newRef = ((ReferenceExpr) expr);
        //记录源位置到目标位置的引用，添加失败视为循环引用
        String srcPos = ExcelUtils.xy2Pos(line.getCol(), line.getRow());
        String tarPos = ExcelUtils.xy2Pos(newRef.col, newRef.row);
        if (ctx.addExrToRefPosPool(srcPos, tarPos)) {
            Cell refCell = ctx.getCell(newRef.row, newRef.col, false);
            if (refCell != null) {
                if (refCell.hasFormula()) {
                    String realRefFormulaStr = InvestSpreadFormulaHandler.getRealCellFormula(refCell, "ff");
                    // A referenced formula is inlined only while a P expansion runs or the line
                    // forces a walk. Walking it can reach this method again for its own
                    // references, adding more source-to-target pairs.
                    if (line.isHasPFormulaCell() || line.isForceWalkPass()) {
                        expr = walkExpress(ctx, parseFormula(realRefFormulaStr), line);
                    }
                } else {
                    if (line.isForceWalkPass()) {
                        // A referenced cell without a formula becomes its value as text. The value
                        // is read from a data provider over the first sheet, which is cached per
                        // thread under the sheet's hash code.
                        expr = new StringExpr(((InvestSheetDataProvider) ThreadCache.get(ctx.getSheet().hashCode(), () -> {
                            return new InvestSheetDataProvider(ctx.getSheet().getBook().getSheet(0));
                        })).get(tarPos).toString());
                    }
                }
            }

        } else {
            // The formula cell on the first sheet is flagged formula_fail, and the reference is
            // replaced by a message naming the source position.
            ctx.getSheet().getBook().getSheet(0).getCell(line.getRow(), line.getCol()).setUserObject("formula_fail", true);
            expr = new StringExpr(String.format(ResManager.loadKDString("公式循环引用！当前单元格%s直接或间接的引用了自己，这会导致性能问题，请正确使用公式。", "RefFormulaHandler_3", "fi-bcm-business", new Object[0]), srcPos));
        }
        return expr;
    }

    @Override
    public String getName() {
        return "REF";
    }
}
