package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * V("A.1001","BP.EIRpt"): a value of the context's model. Each parameter names members as
 * "short number.member" (several joined by ","); the entity, year, period, scenario, currency and
 * process not named are the context's, other dimensions not named are not narrowed.
 */
public class VCalculate extends AbstractCalculate<VFormula> {

    /** The members of each formula by dimension number (ordered by number). */
    private final Map<VFormula, Map<String, String>> members = new HashMap<>(16);

    @Override
    protected void initFormula() {
        Map<String, String> shortNumber2Num = new HashMap<>(16);
        MemberReader.getDimensionShortNumber2NumberMap(_ctx.getCubeNumber())
                .forEach((shortNumber, number) -> shortNumber2Num.put(shortNumber.toUpperCase(Locale.ENGLISH), number));
        Map<String, String> context = new HashMap<>(8);
        context.put(DimTypesEnum.ENTITY.getNumber(), _ctx.getOrg());
        context.put(DimTypesEnum.YEAR.getNumber(), _ctx.getYear());
        context.put(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod());
        context.put(DimTypesEnum.SCENARIO.getNumber(), _ctx.getScenario());
        context.put(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency());
        context.put(DimTypesEnum.PROCESS.getNumber(), _ctx.getProcess());
        for (VFormula f : originalFormulas) {
            Map<String, String> dim2Member = new TreeMap<>();
            for (ParamItem p : f.getParamList()) {
                for (String item : p.toString().split(",")) {
                    String[] pair = item.trim().split("\\.", 2);
                    String dim = shortNumber2Num.get(pair[0].toUpperCase(Locale.ENGLISH));
                    if (dim == null || pair.length < 2 || pair[1].isEmpty()) {
                        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]", "VCalculate_1",
                                "fi-bcm-business", new Object[0]), item)));
                    } else {
                        dim2Member.put(dim, pair[1]);
                    }
                }
            }
            context.forEach((dim, member) -> {
                if (member != null && shortNumber2Num.containsValue(dim)) {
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
    protected void execCalculate(List<VFormula> formulas) {
        Map<List<String>, List<VFormula>> byDims = new LinkedHashMap<>(4);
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
