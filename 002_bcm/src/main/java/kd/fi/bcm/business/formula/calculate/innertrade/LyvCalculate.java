/*
 * Fills each formula with one field of the previous merged row. The field name is the part after
 * "@" in the first parameter, and the row is the IntrRow that FormulaUtils returns for the
 * formula's parameters under INTR_FORMULA_LAST_MERGEROW.
 */
package kd.fi.bcm.business.formula.calculate.innertrade;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.innertrade.LyvFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.business.innertrade.model.IntrRow;

/**
 * 取上期合并行的字段值
 */
public class LyvCalculate extends AbstractCalculate<LyvFormula> {

    @Override
    protected void execCalculate(List<LyvFormula> formulas) {
        formulas.forEach(formula -> {
            ParamList paramList = formula.getParamList();
            String paramItem = paramList.get(0).toString();
            String[] split = paramItem.split("@");
            // 取值字段
            String fromField = split[1];
            // Stays null, and is filled back as null, when there is no last merged row or it has
            // no data.
            Object value = null;

            IntrRow lastMergeRow = FormulaUtils.getModelData(_ctx, paramList, "INTR_FORMULA_LAST_MERGEROW");
            if (lastMergeRow != null && lastMergeRow.getData() != null) {
                Map<String, Object> data = lastMergeRow.getData();
                value = data.get(fromField);
            }
            formula.fillBack(value);
        });

    }

    @Override
    protected void initFormula() {

    }

}
