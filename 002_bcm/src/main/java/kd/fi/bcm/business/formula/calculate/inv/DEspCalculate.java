/*
 * Fills each formula with a confirmed share ratio read from bcm_dynamicstockratio records.
 * initFormula gathers change types, scenarios, years, periods, shareholders and investees from
 * every original formula and runs one query for them. It caches each record's opening, change and
 * closing confirmed scales, divided by 100, in kvMap. execCalculate only reads that map, so
 * initFormula has to run first for any value to be found. Each formula is checked for a change
 * type, a known intercompany shareholder and a known investee entity. A failed check sets an
 * InvalidParamException and skips the formula; otherwise the map entry for the formula's key is
 * filled back.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.inv.DEspFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.util.QFBuilder;

import org.jetbrains.annotations.NotNull;

public class DEspCalculate extends AbstractCalculate<DEspFormula> {
    /**
     * Keys take the form changeType#fetchType#scenario#year#period#shareholder#investee, as built
     * by getKey, and values are scales as fractions. A later record with the same key overwrites
     * an earlier one.
     */
    private Map<String, BigDecimal> kvMap = new HashMap<>();

    private static final String SELECT_FIELDS = "scenario.number, year.number, period.number, shareholder.number " +
            ", investeecompany.number,invchangetype.number,confirmopenscale,confirmchangescale,confirmsharescale";

    @Override
    protected void execCalculate(List<DEspFormula> formulas) {
        Long modelId = _ctx.getModelId();
        // The model number scopes the shareholder and investee member lookups below.
        String modelNumber = MemberReader.findModelNumberById(modelId);

        for (DEspFormula formula : formulas) {
            //检查参数
            ParamItem changetypeitem = formula.getParamList().get(0);
            if (StringUtils.isEmpty(changetypeitem.toString())) {
                formula.setException(new InvalidParamException(String.format(
                        ResManager.loadKDString("公式[%s]变更类型不能为空。",
                                "DEspCalculate_1",
                                "fi-bcm-business", new Object[0]), formula)));
                // A formula that fails any check is skipped without a value being filled back.
                continue;
            }
            // Parameter 5 is resolved as an intercompany member; the message reports it as
            // position 6, counting from one.
            IDNumberTreeNode shareholderNode = BcmThreadCache.findMemberByNum(modelNumber, DimTypesEnum.INTERCOMPANY.getNumber(), formula.getParamList().get(5).toString());


            if (IDNumberTreeNode.NotFoundTreeNode == shareholderNode) {
                formula.setException(new InvalidParamException(String.format(
                        ResManager.loadKDString("第[%s]个参数不能为空,或在体系中不存在请检查。",
                                "GetInvPerCalculate_1",
                                "fi-bcm-business", new Object[0]), 6)));
                continue;
            }
            IDNumberTreeNode investnode = MemberReader.findEntityMemberByNum(modelNumber,
                    formula.getParamList().get(6).toString());
            if (IDNumberTreeNode.NotFoundTreeNode == investnode) {
                formula.setException(new InvalidParamException(String.format(
                        ResManager.loadKDString("第[%s]个参数不能为空,或在体系中不存在请检查。",
                                "GetInvPerCalculate_1",
                                "fi-bcm-business", new Object[0]), 7)));
                continue;
            }
            // Yields null when no queried record produced this key.
            formula.fillBack(kvMap.get(formula.getKey()));
        }
    }


    @NotNull
    private String getKey(String fixKeys, String changeType, String fetchType) {
        StringBuilder key = new StringBuilder();
        key.append(changeType);
        key.append('#');
        //取数类型
        key.append(fetchType);
        key.append('#');
        key.append(fixKeys);
        return key.toString();
    }

    @Override
    protected void initFormula() {
        //参数集合如下:
        //0-变更类型
        //1-币种
        //2-方案
        //3-年
        //4-期
        //5-持股方
        //6-被投方
        int size = originalFormulas.size();
        //持股方
        Set<String> icSet = new HashSet<>(size);
        //被投资方
        Set<String> investSet = new HashSet<>(size);
        //变更类型
        Set<String> changeTypeSet = new HashSet<>(8);
        //k  方案+年+期+持股方+被投资方
        StringBuilder fixKeys = new StringBuilder();
        Set<String> scenarioNumbers = Sets.newHashSet();
        Set<String> yearNumbers = Sets.newHashSet();
        Set<String> periodNumbers = Sets.newHashSet();
        // The context scenario, year and period are always added, so the query covers them even
        // when no formula names them.
        scenarioNumbers.add(_ctx.getScenario());
        yearNumbers.add(_ctx.getYear());
        periodNumbers.add(_ctx.getPeriod());
        originalFormulas.forEach(s -> {
            ParamItem item = s.getParamList().get(0);
            // Empty change types are left out of the filter; execCalculate rejects those formulas
            // anyway.
            if (!StringUtils.isEmpty(item.toString())) {
                changeTypeSet.add(item.toString());
            }

            scenarioNumbers.add(s.getParamList().get(2).toString());
            yearNumbers.add(s.getParamList().get(3).toString());
            periodNumbers.add(s.getParamList().get(4).toString());
            icSet.add(s.getParamList().get(5).toString());
            investSet.add(s.getParamList().get(6).toString());

        });
        // One query serves every formula. Because each dimension is filtered by set, it may return
        // combinations no formula asked for, which only add unused map entries.
        QFBuilder qf = new QFBuilder().add(new QFilter("model.number", "=", _ctx.getCubeNumber()))
                .add("scenario.number", "in", scenarioNumbers)
                .add("year.number", "in", yearNumbers)
                .add("period.number", "in", periodNumbers);
        // The merge organisation filter applies only when the context carries orgUnitNumber.
        if (_ctx.getProperty("orgUnitNumber") != null) {
            qf.add("merge.number", "=", _ctx.getProperty("orgUnitNumber"));
        }
        qf.add("status", "=", "0");
        qf.add("level", "=", 2);
        qf.add("shareholder.number", "in", icSet);
        qf.add("investeecompany.number", "in", investSet);
        qf.add("invchangetype.number", "in", changeTypeSet);
        DynamicObjectCollection dynamicstockratios = QueryServiceHelper.query("bcm_dynamicstockratio",
                SELECT_FIELDS
                , qf.toArray());
        //持股ic,值作为key
        dynamicstockratios.forEach(e -> {
            //场景
            fixKeys.append(e.getString("scenario.number"));
            // The builder is shared across records and cleared at the end of each one, so every
            // key starts empty.
            fixKeys.append('#');
            //年
            fixKeys.append(e.getString("year.number"));
            fixKeys.append('#');
            //期
            fixKeys.append(e.getString("period.number"));
            fixKeys.append('#');
            //持股方
            fixKeys.append(e.getString("shareholder.number"));
            fixKeys.append('#');
            //被投方
            fixKeys.append(e.getString("investeecompany.number"));
            //变更类型
            String changeType = e.getString("invchangetype.number");

            // The zero start value is replaced by each scale read below.
            BigDecimal result = BigDecimal.ZERO;
            //期初持股比例
            result = e.getBigDecimal("confirmopenscale");
            // Dividing by 100 always terminates, so the exact divide needs no rounding mode. For
            // example, an opening scale of 25 divides to 0.25 before delTailZero is applied, and
            // is stored under the ConfirmBeginScale fetch type.
            kvMap.put(getKey(fixKeys.toString(), changeType, InvFetchType.ConfirmBeginScale.name()),
                    InvestFormulaParseHelper.delTailZero(result.divide(new BigDecimal(100))));
            //变更持股比例
            result = e.getBigDecimal("confirmchangescale");
            // The change and closing scales follow the same path under their own fetch types and
            // share the record's fixed key.
            kvMap.put(getKey(fixKeys.toString(), changeType, InvFetchType.ConfirmChangeScale.name()),
                    InvestFormulaParseHelper.delTailZero(result.divide(new BigDecimal(100))));
            //期末持股比例
            result = e.getBigDecimal("confirmsharescale");
            kvMap.put(getKey(fixKeys.toString(), changeType, InvFetchType.ConfirmEndScale.name()),
                    InvestFormulaParseHelper.delTailZero(result.divide(new BigDecimal(100))));
            //清空 fixkey,下次使用
            fixKeys.setLength(0);
        });
    }
}
