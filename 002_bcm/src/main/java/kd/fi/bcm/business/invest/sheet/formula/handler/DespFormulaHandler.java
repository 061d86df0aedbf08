/*
 * Handles DESP calls, which take the same seven arguments as ESP. It reuses ESP's filling of blank
 * arguments from the line and the context, but differs in when the first argument is defaulted.
 * dealFormula first checks the argument count, then fills or wraps each blank argument.
 * dealBeforeCalFormula runs later on the parsed formula: it turns numeric first and second
 * arguments into integer text and converts the year and period to the calculation context's
 * values.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.fel.enums.Inv_SpecExprEnum;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * DESP(gaap,category,scenario,fy,period,investorg,obtainedOrg) 固定7个参数
 *
 */
public class DespFormulaHandler extends EspFormulaHandler {

    /***
     * 处理公式
     * @param ctx 公式上下文
     * @param expr 公式解析前的表达式
     * @param line 投资计算行
     * @return
     */
    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // A call with other than seven arguments becomes an error text expression instead of being
        // rewritten.
        List<Object> params = ((FunctionExpr) expr).getParameters();

        if (params == null || params.size() != 7) {
            return new StringExpr(ResManager.loadKDString("参数格式不满足要求", "EspFormulaHandler_0", "fi-bcm-business", new Object[0]));
        }

        if (isBlank(params.get(0))) {
            String catalog = line.getCatalog();
            // Unlike ESP, a blank first argument is filled with the relation type only when the
            // line's catalog is the change-type code; for every other catalog it stays blank.
            if (InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(catalog)) {
                params.set(0, new StringExpr(line.getRelationType()));
            }
        }

        if (isBlank(params.get(1))) {
        }

        if (isBlank(params.get(2))) {
            //情景公式参数不填，是否必填为否， 取值为当前测算上下文
            params.set(2, new StringExpr(ctx.getScenariodNum()));
        }

        if (isBlank(params.get(3))) {
            //财年公式参数不填，是否必填为否， 取值为当前测算上下文
            params.set(3, new StringExpr(ctx.getFyNum()));
        }

        //期间参数为空时，存在上一有效期间则取之，否则取当前期间
        if (isBlank(params.get(4))) {
            if (StringUtils.isNotEmpty(line.getLastPeriod4V())) {
                // Only the presence of getLastPeriod4V is checked, but the value filled in comes
                // from getLaspPeriod4Esp.
                params.set(4, new StringExpr(line.getLaspPeriod4Esp()));
            } else {
                params.set(4, new StringExpr(ctx.getPeriodNum()));
            }
        }

        if (isBlank(params.get(5))) {
            // A blank argument defaults to the holder number; a filled one is wrapped in
            // INV_SPECEXPR with the holder and the investee, so its value can depend on both.
            params.set(5, new StringExpr(line.holder));
        } else {
            //非空时包装为特殊组织参数表达式，取值为持股公司与投资公司
            params.set(5, InvestFormulaParseHelper.createFunctionExpr("INV_SPECEXPR", Inv_SpecExprEnum.SPEC_ORG_PARM.type(),
                    line.holder, line.invest, params.get(5)));
        }

        if (isBlank(params.get(6))) {
            // The seventh argument defaults to the investee number, and is wrapped the same way as
            // the sixth when it is filled.
            params.set(6, new StringExpr(line.invest));
        } else {
            //非空时包装为特殊组织参数表达式，取值为持股公司与投资公司
            params.set(6, InvestFormulaParseHelper.createFunctionExpr("INV_SPECEXPR", Inv_SpecExprEnum.SPEC_ORG_PARM.type(),
                    line.holder, line.invest, params.get(6)));
        }
        return expr;
    }

    /**
     * 计算前处理：前两个数值参数转为整数字符串，财年、期间参数替换为折算后的值
     *
     */
    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f) {

        if (f.getParamList().get(0).getParam() instanceof BigDecimal) {
            // intValue truncates, so 3.0 becomes "3" and 2.7 becomes "2".
            f.getParamList().get(0).fixParam(Integer.toString(((BigDecimal) f.getParamList().get(0).getParam()).intValue()));
        }
        if (f.getParamList().get(1).getParam() instanceof BigDecimal) {
            f.getParamList().get(1).fixParam(Integer.toString(((BigDecimal) f.getParamList().get(1).getParam()).intValue()));
        }

        //财年、期间参数替换为折算后的财年、期间
        String fyNum = f.getParamList().get(3).toString();
        String periodNum = f.getParamList().get(4).toString();
        // Converts the fiscal year and period argument text relative to the calculation context's
        // model, scenario, year and period; p1 replaces the year argument and p2 the period.
        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(), fyNum, periodNum);
        f.getParamList().get(3).fixParam(yearAndPeriod.p1);
        f.getParamList().get(4).fixParam(yearAndPeriod.p2);

    }

    @Override
    public String getName() {
        // Identifies this handler by the formula name DESP.
        return "DESP";
    }
}
