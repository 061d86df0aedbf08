/*
 * Prepares GETINVPER calls, which take seven arguments: account, relation type, model, holder,
 * investee, start date and end date. dealFormula edits the parsed call's parameter list in place.
 * It supplies a blank holder, investee or relation type from the current InvCalcLine, and it wraps
 * a supplied holder or investee in an INV_SPECEXPR call. dealBeforeCalFormula rewrites the two
 * date arguments of an IFormula, at positions 5 and 6, from keywords into date strings.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvChangeType;
import kd.fi.bcm.common.enums.invest.InvDateType;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.enums.Inv_SpecExprEnum;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class GetinvperFormulaHandler extends AbstractFormulaHandler {
    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        List<Object> params = ((FunctionExpr) expr).getParameters();
        // A wrong argument count returns a message expression instead of the edited call.
        if (params == null || params.size() != 7) {
            return new StringExpr(ResManager.loadKDString("参数格式不满足要求", "EspFormulaHandler_0", "fi-bcm-business", new Object[0]));
        }
        if (isBlank(params.get(0))) {
            //不做任何操作
        }
        // For a blank relation type, lines in the change-type catalog use their own relation type
        // and all other lines use InvChangeType.None.
        if (isBlank(params.get(1))) {
            String catalog = line.getCatalog();
            if (InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(catalog)) {
                params.set(1, new StringExpr(line.getRelationType()));
            } else {
                params.set(1, new StringExpr(InvChangeType.None.name()));
            }
        }
        if (isBlank(params.get(2))) {
            //不做任何操作
        }
        // A blank holder or investee becomes a plain string of the line's value. A supplied one
        // becomes an INV_SPECEXPR call that also carries the line's holder, the line's investee
        // and the original argument.
        if (isBlank(params.get(3))) {
            params.set(3, new StringExpr(line.holder));
        } else {
            params.set(3, InvestFormulaParseHelper.createFunctionExpr("INV_SPECEXPR", Inv_SpecExprEnum.SPEC_ORG_PARM.type(), line.holder, line.invest, params.get(3)));
        }
        if (isBlank(params.get(4))) {
            params.set(4, new StringExpr(line.invest));
        } else {
            params.set(4, InvestFormulaParseHelper.createFunctionExpr("INV_SPECEXPR", Inv_SpecExprEnum.SPEC_ORG_PARM.type(), line.holder, line.invest, params.get(4)));
        }
        String startValue = handelParam(params.get(5));
        if (isBlank(startValue)) {
        }
        String endValue = handelParam(params.get(6));
        if (isBlank(endValue)) {
        }
        return expr;
    }

    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f) {
        // The dates are cached by model, year and period id in the thread cache, so repeated
        // formulas for the same period compute them once. The array may be null, which the
        // PeriodBegin and PeriodEnd branches check.
        Date[] startAndEndDate = BcmThreadCache.get("StartAndEndDate", _ctx.getModelId(), _ctx.getYearId()
                , _ctx.getPeriodId(), () -> {
                    return PeriodUtils.calcStartAndEndDate(_ctx.getModelId(), _ctx.getYearId(), _ctx.getPeriodId());
                });
        DynamicObject model = (DynamicObject)ThreadCache.get("model", () -> {
            return BusinessDataServiceHelper.loadSingle(_ctx.getModelId(), "bcm_model");
        });
        //开始日期
        String begin = f.getParamList().get(5).toString();
        if (InvDateType.PeriodBegin.name().equalsIgnoreCase(begin)) {
            if (startAndEndDate != null) {
                begin = PeriodUtils.formatDate(startAndEndDate[0]);
            }
        } else if (InvDateType.BeginYear.name().equalsIgnoreCase(begin)) {
            int beginPeriod = model.getInt("beginperiod");
            // BeginYear builds year-month-01: with beginperiod 7 the month is "07", and the year
            // is the context year with FY removed.
            String year = _ctx.getYear().replace("FY", "");
            String month = beginPeriod < 10 ? "0" + beginPeriod : String.valueOf(beginPeriod);
            begin = year.concat("-").concat(month).concat("-01");
        } else if (InvDateType.None.name().equalsIgnoreCase(begin)) {
            begin = "";
        }
        // The resolved text replaces the start parameter's value; an input that matches no keyword
        // is written back unchanged.
        f.getParamList().get(5).fixParam(begin);
        //结束日期
        String end = f.getParamList().get(6).toString();
        if (InvDateType.PeriodEnd.name().equalsIgnoreCase(end)) {
            if (startAndEndDate != null) {
                end = PeriodUtils.formatDate(startAndEndDate[1]);
            }
        } else if (InvDateType.None.name().equalsIgnoreCase(end)) {
            // The end date recognises only PeriodEnd and None, case-insensitively.
            end = "";
        }
        f.getParamList().get(6).fixParam(end);
    }

    @Override
    public String getName() {
        return "GETINVPER";
    }
}
