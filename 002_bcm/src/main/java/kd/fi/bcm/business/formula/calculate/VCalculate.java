/*
 * Builds, for each V formula, a map from dimension number to member and stores it in members under
 * that formula. Members named in the parameters come first. The context's entity, year, period,
 * scenario, currency and process then fill only the dimensions still unnamed.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * V("A.1001","BP.EIRpt"): a value of the context's model. Each parameter names members as
 * "short number.member" (several joined by ","); the entity, year, period, scenario, currency and
 * process not named are the context's, other dimensions not named are not narrowed.
 */
public class VCalculate extends AbstractCubeCalculate<VFormula> {

    @Override
    protected void initFormula() {
        // Maps short numbers to dimension numbers; its values also limit which context defaults
        // apply below.
        Map<String, String> shortNumber2Num = shortNumber2Num(_ctx.getCubeNumber());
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
                // A parameter "A.1001,BP.EIRpt" yields two items; when two items name the same
                // dimension, the later one wins because put overwrites.
                for (String item : p.toString().split(",")) {
                    String[] dimAndMember = dimAndMember(shortNumber2Num, item);
                    if (dimAndMember == null) {
                        // An invalid item marks the formula, but the loop continues, so the
                        // remaining members are still collected.
                        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]", "VCalculate_1",
                                "fi-bcm-business", new Object[0]), item)));
                    } else {
                        dim2Member.put(dimAndMember[0], dimAndMember[1]);
                    }
                }
            }
            context.forEach((dim, member) -> {
                // Defaults apply only to dimensions this model has (values of shortNumber2Num) and
                // only when the context member is not null; otherwise the dimension stays
                // unnarrowed.
                if (member != null && shortNumber2Num.containsValue(dim)) {
                    dim2Member.putIfAbsent(dim, member);
                }
            });
            // TreeMap keeps the dimensions sorted by number, so equal member sets produce maps in
            // the same order.
            members.put(f, dim2Member);
        }
    }
}
