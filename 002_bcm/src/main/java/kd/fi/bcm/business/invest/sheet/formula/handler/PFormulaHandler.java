/*
 * Expands a P call, whose single argument is formula text, into that formula summed over the
 * current and earlier periods, minus copies shifted by one period. The line's period fields steer
 * how walkExpress and the nested handlers resolve each copy. hasPFormulaCell is held true during
 * the expansion, which makes RefFormulaHandler inline the formulas of referenced cells.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.Optional;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class PFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        String formula = ((FunctionExpr) expr).getParameters().get(0).toString();
        Expression expr_Temp = parseFormula(formula);
        // A string expression from parsing is returned as it is, with no period expansion.
        if (expr_Temp instanceof StringExpr) {
            return expr_Temp;
        }
        line.setHasPFormulaCell(true);
        expr_Temp = walkExpress(ctx, expr_Temp, line);
        StringBuilder sectionFormulas = new StringBuilder(expr_Temp.toString());
        line.setLastPeriod4V(ctx.getPeriodNum());
        Optional<String> p;
        // Walks back from the current period to the first period, adding each copy with
        // lastPeriod4V and laspPeriod4Esp set to the same earlier period.
        while (!PeriodUtils.isFirstPeriod(ctx.getModelNum(), line.getLastPeriod4V()) && (p = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.getLastPeriod4V(), true)).isPresent())
        {
            line.setLastPeriod4V(p.get());
            line.setLaspPeriod4Esp(p.get());
            //这里需要重复解析公式，否则每次递归都会使用上一次的引用表达式，会导致偏移来不及回溯造成公式偏移越来越大。
            expr_Temp = parseFormula(formula);
            expr_Temp = walkExpress(ctx, expr_Temp, line);
            sectionFormulas.append("+(").append(expr_Temp.toString()).append(')');
        }
        Optional<String> p1 = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), ctx.getPeriodNum(), true);
        String tmpPeriod = ctx.getPeriodNum();
        if (p1.isPresent() && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), ctx.getPeriodNum())) {
            do {
                line.setLastPeriod4V(p1.get());
                // In the subtracted copies lastPeriod4V lags laspPeriod4Esp by one period. For
                // example, from period P3 with P1 first, the result is F + (V=P2,Esp=P2) +
                // (V=P1,Esp=P1) - (V=P2,Esp=P3) - (V=P1,Esp=P2).
                line.setLaspPeriod4Esp(tmpPeriod);
                expr_Temp = parseFormula(formula);
                expr_Temp = walkExpress(ctx, expr_Temp, line);
                tmpPeriod = p1.get();
                sectionFormulas.append("-(").append(expr_Temp.toString()).append(')');
            } while ((p1 = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.getLastPeriod4V(), true)).isPresent() && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), tmpPeriod));
        }
        // The flag is cleared before returning so that later references on this line are not
        // inlined.
        line.setHasPFormulaCell(false);
        return parseFormula(sectionFormulas.toString());
    }

    @Override
    public String getName() {
        return "P";
    }
}
