/*
 * Fills in and rewrites the arguments of a GETJLENTRY call inside an investment sheet formula.
 * dealFormula walks the name-to-position table in GetJLEntryCalculate.indexMap and edits the
 * call's parameter list in place, so the expression it returns is the same object that came in.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.fel.enums.Inv_SpecExprEnum;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class GetJLFormulaHandler extends AbstractFormulaHandler {
    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        List<Object> params = ((FunctionExpr) expr).getParameters();
        String val = null;
        // Each entry maps an argument name to its index in the call; a name the switch does not
        // list is read but left untouched.
        for (Map.Entry<String, Integer> entry : GetJLEntryCalculate.indexMap.entrySet()) {
            Object orginalVal = params.get(entry.getValue());
            val = handelParam(orginalVal);
            switch (entry.getKey()) {
                case "merge":
                    if (StringUtils.isEmpty(val)) {
                        // A blank merge argument defaults to the number of the merge organisation
                        // that the context resolves.
                        params.set(entry.getValue(), new StringExpr(ctx.queryMergeOrg().getNumber()));
                    }
                    break;
                case "dimensionMem":
                    // The dimension member is wrapped in an INV_SPECEXPR call even when it is
                    // blank; the call carries the line's holder and investee and keeps the
                    // original argument as its last parameter.
                    params.set(entry.getValue(), InvestFormulaParseHelper.createFunctionExpr("INV_SPECEXPR", Inv_SpecExprEnum.SPEC_JL_DIM_PARM.type(), line.holder, line.invest, orginalVal));
                    break;
                case "mergescope":
                    if (StringUtils.isEmpty(val)) {
                        // The merge scope and compute type default only when blank, to
                        // RangeEnum.VALUE_10's number and "-" respectively.
                        params.set(entry.getValue(), new StringExpr(RangeEnum.VALUE_10.getNumber()));
                    }
                    break;
                case "computetype":
                    if (StringUtils.isEmpty(val)) {
                        params.set(entry.getValue(), new StringExpr("-"));
                    }
            }

        }
        return expr;

    }

    @Override
    public String getName() {
        return "GETJLENTRY";
    }
}
