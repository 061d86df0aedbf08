/*
 * Fills defaults into a GETJLENTRY call in place, visiting each argument position listed in
 * GetJLEntryCalculate.indexMap under its key. An empty merge argument becomes the number of the
 * line's unit organisation node, an empty merge scope becomes the number of RangeEnum.VALUE_10,
 * and an empty compute type becomes "-". The dimension-member list gets scenario, year, period and
 * entity items from the context and line for any of those dimensions it does not already name. The
 * same call object is returned.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * GetJl公式处理器
 */
public class GetJLFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {

        List<Object> params = ((FunctionExpr) expr).getParameters();
        String val = null;
        // Keys that match no case are read but left unchanged. Every index in the map must be a
        // valid position in the argument list.
        for (Map.Entry<String, Integer> entry : GetJLEntryCalculate.indexMap.entrySet()) {
            val = handelParam(params.get(entry.getValue()));
            switch (entry.getKey()) {
                case "merge": //合并方式
                    if (StringUtils.isEmpty(val)) {
                        params.set(entry.getValue(), new StringExpr(line.getUnitOrgTreeNode().getNumber()));
                    }
                    break;
                case "mergescope": //合并范围
                    if (StringUtils.isEmpty(val)) {
                        params.set(entry.getValue(), new StringExpr(RangeEnum.VALUE_10.getNumber()));
                    }
                    break;
                case "dimensionMem":
                    // Each comma-separated item is cut down to its dimension part, so the set
                    // holds the dimensions the formula already names.
                    Set<String> dimShortSet = Arrays.stream(val.split(",")).map((p) -> {
                        return GetJLEntryFormula.splitDimAndMemb(handelParam(p))[0];
                    }).collect(Collectors.toSet());
                    StringJoiner sj = new StringJoiner(",");
                    // Added items follow the original text. For example, if val names only the
                    // year, then scenario, period and entity items are appended in that order,
                    // each written as shortNumber.member.
                    sj.add(val);
                    if (!dimShortSet.contains(DimTypesEnum.SCENARIO.getShortNumber())) {
                        sj.add(DimTypesEnum.SCENARIO.getShortNumber() + "." + ctx.getScenariodNum());
                    }
                    if (!dimShortSet.contains(DimTypesEnum.YEAR.getShortNumber())) {
                        sj.add(DimTypesEnum.YEAR.getShortNumber() + "." + ctx.getFyNum());
                    }
                    if (!dimShortSet.contains(DimTypesEnum.PERIOD.getShortNumber())) {
                        sj.add(DimTypesEnum.PERIOD.getShortNumber() + "." + ctx.getPeriodNum());
                    }
                    if (!dimShortSet.contains(DimTypesEnum.ENTITY.getShortNumber())) {
                        // Here the entity is looked up by the model id converted to Long, whereas
                        // AcctFormulaHandler looks it up by model number.
                        sj.add(DimTypesEnum.ENTITY.getShortNumber() + "." + MemberReader.findEntityMemberById(Long.valueOf(ctx.getModelId()), line.getOrgId()).getNumber());
                    }
                    // The argument is always replaced with a new string expression, even when
                    // nothing was appended.
                    params.set(entry.getValue(), new StringExpr(sj.toString()));
                    break;
                case "computetype": //计算方式
                    if (StringUtils.isEmpty(val)) {
                        params.set(entry.getValue(), new StringExpr("-"));
                    }
                    break;
            }


        }

        return expr;
    }

    @Override
    public String getName() {
        return "GETJLENTRY";
    }
}
