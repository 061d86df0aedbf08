package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * ExcRate("A.ClosingRate","BP.USD"): an exchange rate, read from the rate cells the rate maintenance
 * saves (ExchageRateServiceHelper): the account is the rate (ClosingRate, AverageRate...), the process
 * the source currency, the currency the target currency, the entity the rate scheme. Each parameter
 * names a member as "short number.member"; data collection adds the currency (the org's own when not
 * named or "DC") and resolves the year and period. The entity not named is the rate scheme of the
 * context's org; the year, period and scenario not named are the context's.
 */
public class ExcRateCalculate extends AbstractCalculate<ExcRateFormula> {

    /** The members of each formula by dimension number (ordered by number). */
    private final Map<ExcRateFormula, Map<String, String>> members = new HashMap<>(16);

    @Override
    protected void initFormula() {
        Map<String, String> shortNumber2Num = new HashMap<>(16);
        MemberReader.getDimensionShortNumber2NumberMap(_ctx.getCubeNumber())
                .forEach((shortNumber, number) -> shortNumber2Num.put(shortNumber.toUpperCase(Locale.ENGLISH), number));
        Map<String, String> context = new HashMap<>(4);
        context.put(DimTypesEnum.ENTITY.getNumber(), ExchangeQueryHelper.getRateSchemaByOrg(_ctx.getCubeNumber(),
                _ctx.getScenario(), _ctx.getYear(), _ctx.getPeriod(), _ctx.getOrg()));
        context.put(DimTypesEnum.YEAR.getNumber(), _ctx.getYear());
        context.put(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod());
        context.put(DimTypesEnum.SCENARIO.getNumber(), _ctx.getScenario());
        for (ExcRateFormula f : originalFormulas) {
            Map<String, String> dim2Member = new TreeMap<>();
            for (ParamItem p : f.getParamList()) {
                String[] pair = p.toString().trim().split("\\.", 2);
                String dim = shortNumber2Num.get(pair[0].toUpperCase(Locale.ENGLISH));
                if (dim == null || pair.length < 2 || pair[1].isEmpty()) {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]", "ExcRateCalculate_0",
                            "fi-bcm-business", new Object[0]), p)));
                } else {
                    dim2Member.put(dim, pair[1]);
                }
            }
            context.forEach((dim, member) -> {
                if (member != null) {
                    dim2Member.putIfAbsent(dim, member);
                }
            });
            members.put(f, dim2Member);
        }
    }

    /**
     * Reads the formulas naming the same dimensions with one select of their members.
     */
    @Override
    protected void execCalculate(List<ExcRateFormula> formulas) {
        Map<List<String>, List<ExcRateFormula>> byDims = new LinkedHashMap<>(4);
        formulas.forEach(f -> byDims.computeIfAbsent(new ArrayList<>(members.get(f).keySet()), k -> new ArrayList<>()).add(f));
        byDims.forEach((dims, group) -> {
            SQLBuilder sql = new SQLBuilder(_ctx.getCubeNumber());
            sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            for (String dim : dims) {
                sql.addSelectField(dim);
                sql.addFilter(dim, group.stream().map(f -> members.get(f).get(dim)).distinct().toArray(String[]::new));
            }
            Map<String, Object> values = OlapServiceHelper.queryData(sql).asMap();
            group.forEach(f -> f.fillBack(values.get(String.join("|", members.get(f).values()))));
        });
    }
}
