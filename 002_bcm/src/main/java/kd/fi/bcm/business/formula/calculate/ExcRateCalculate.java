package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * ExcRate("A.ClosingRate","BP.USD"): an exchange rate, read from the rate cells the rate maintenance
 * saves (ExchageRateServiceHelper): the account is the rate (ClosingRate, AverageRate...), the process
 * the source currency, the currency the target currency, the entity the rate scheme. Each parameter
 * names a member as "short number.member"; data collection adds the currency (the org's own when not
 * named or "DC") and resolves the year and period. The entity not named is the rate scheme of the
 * context's org; the year, period and scenario not named are the context's.
 */
public class ExcRateCalculate extends AbstractCubeCalculate<ExcRateFormula> {

    @Override
    protected void initFormula() {
        Map<String, String> shortNumber2Num = shortNumber2Num(_ctx.getCubeNumber());
        Map<String, String> context = new HashMap<>(4);
        // The rate scheme is looked up once for all formulas of this calculation.
        context.put(DimTypesEnum.ENTITY.getNumber(), ExchangeQueryHelper.getRateSchemaByOrg(_ctx.getCubeNumber(),
                _ctx.getScenario(), _ctx.getYear(), _ctx.getPeriod(), _ctx.getOrg()));
        context.put(DimTypesEnum.YEAR.getNumber(), _ctx.getYear());
        context.put(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod());
        context.put(DimTypesEnum.SCENARIO.getNumber(), _ctx.getScenario());
        for (ExcRateFormula f : originalFormulas) {
            // A TreeMap keeps the dimensions in number order, so formulas naming the same
            // dimensions share one select.
            Map<String, String> dim2Member = new TreeMap<>();
            for (ParamItem p : f.getParamList()) {
                String[] dimAndMember = dimAndMember(shortNumber2Num, p.toString());
                // The formula is marked failed, but its other parameters are still collected.
                if (dimAndMember == null) {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]", "ExcRateCalculate_0",
                            "fi-bcm-business", new Object[0]), p)));
                } else {
                    // If a dimension is named twice, the last member wins.
                    dim2Member.put(dimAndMember[0], dimAndMember[1]);
                }
            }
            // Named members win. Context members fill only the dimensions not named, and a null
            // context value leaves its dimension out.
            context.forEach((dim, member) -> {
                if (member != null) {
                    dim2Member.putIfAbsent(dim, member);
                }
            });
            members.put(f, dim2Member);
        }
    }
}
