/*
 * Fills blank arguments of an Acct function call in place. The company comes from the calculation
 * line's organisation, the book type from a thread-cached default, and the year and period from
 * the operation context. The same call object is returned.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AcctTypeEnum;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Acct公式处理器
 */
public class AcctFormulaHandler extends AbstractFormulaHandler {


    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {

        List<Object> params = ((FunctionExpr) expr).getParameters();

        // Calls with fewer than seven arguments are left untouched, and positions 2, 3 and 6 are
        // never filled here.
        if (params.size() >= 7) {
            // The organisation lookup runs whenever there are seven or more arguments, even if the
            // company argument is already set.
            IDNumberTreeNode node = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getOrgId());
            // 公司
            if (isBlank(params.get(0))) {
                params.set(0, new StringExpr(node.getNumber()));
            }
            // 账簿
            if (isBlank(params.get(1))) {
                // The default is fetched through ThreadCache under the key BookTypeDefaultValue,
                // with FormulaAnalyze::setBookTypeDefaultValue as the loader.
                params.set(1, ThreadCache.get("BookTypeDefaultValue", FormulaAnalyze::setBookTypeDefaultValue));
            }
            // 年度
            if (isBlank(params.get(4)) || "0".equals(handelParam(params.get(4)))) {
                // A year of "0" (after quotes and spaces are stripped) is treated like a blank
                // one, and the same holds for the period below.
                params.set(4, FormulaAnalyze.setFYOrPeriodDefaultValue(ctx.getFyNum()));
            }
            // 期间
            if (isBlank(params.get(5)) || "0".equals(handelParam(params.get(5)))) {
                params.set(5, FormulaAnalyze.setFYOrPeriodDefaultValue(ctx.getPeriodNum()));
            }
        }
        return expr;
    }

    @Override
    public String getName() {
        return AcctTypeEnum.ACCT.name;
    }
}
