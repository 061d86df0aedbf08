package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Ref("E2","FY2022","","","DC"): a value of another report at the cell's point. The parameters name,
 * by position, the entity, year, period, scenario, currency and process (data collection resolves a
 * currency "EC" or "DC" to the entity's); empty positions and the other dimensions take the cell's
 * own members (dim2MemMap). Read as VCalculate reads a cell.
 */
public class RefCalculate extends AbstractCubeCalculate<RefFormula> {

    private static final DimTypesEnum[] POSITIONS = {DimTypesEnum.ENTITY, DimTypesEnum.YEAR, DimTypesEnum.PERIOD,
            DimTypesEnum.SCENARIO, DimTypesEnum.CURRENCY, DimTypesEnum.PROCESS};

    @Override
    protected void initFormula() {
        // Maps each lower-cased dimension number to the number as the model spells it, so keys of
        // dim2MemMap match regardless of case.
        Map<String, String> lower2Num = new HashMap<>(16);
        MemberReader.getDimensionShortNumber2NumberMap(_ctx.getCubeNumber()).values()
                .forEach(number -> lower2Num.put(number.toLowerCase(Locale.ENGLISH), number));
        for (RefFormula f : originalFormulas) {
            Map<String, String> dim2Member = new TreeMap<>();
            f.getDim2MemMap().forEach((dim, member) -> {
                String number = lower2Num.get(dim.toLowerCase(Locale.ENGLISH));
                // Keys that are not dimensions of the model, and null members, are dropped.
                if (number != null && member != null) {
                    dim2Member.put(number, member);
                }
            });
            // Parameters override the cell's members by position. Each one past the sixth sets an
            // exception, but the formula is still registered with the map built so far.
            for (int i = 0; i < f.getParamList().size(); i++) {
                String member = f.getParamList().get(i).toString().trim();
                if (i >= POSITIONS.length) {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]", "RefCalculate_0",
                            "fi-bcm-business", new Object[0]), member)));
                } else if (!member.isEmpty()) {
                    // For example, Ref("E2","","P3") sets the entity to E2 and the period to P3,
                    // while the year keeps the cell's member.
                    dim2Member.put(POSITIONS[i].getNumber(), member);
                }
            }
            members.put(f, dim2Member);
        }
    }
}
