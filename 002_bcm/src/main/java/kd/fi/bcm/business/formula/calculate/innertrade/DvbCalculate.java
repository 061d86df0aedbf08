/*
 * Fills each formula with a value taken from the formula row's model data. The first parameter, in
 * model@field form, gives D from the row found by the row key. A second parameter that is blank or
 * lacks "@" makes D the result. Otherwise E is read the same way from the second model, and the
 * same field is summed over that model's _list rows. D is then allocated by E's share of that sum.
 */
package kd.fi.bcm.business.formula.calculate.innertrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.innertrade.DvbFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 对方系统科目(Opposite Value Balance)
 */
public class DvbCalculate extends AbstractCalculate<DvbFormula> {

    @Override
    protected void execCalculate(List<DvbFormula> formulas) {
        // 1、获取D的合并行，Mn的合并行
        formulas.forEach(formula -> {
            // D@AR_INTR_M m@AR_INTR_M_list Itemnumber
            ParamList paramList = formula.getParamList();
            String paramItem = paramList.get(0).toString();
            // The first parameter must contain "@", because index 1 of the split is read without a
            // length check.
            String[] split = paramItem.split("@");
            String extModel = split[0];
            String extDim = split[1];
            String rowKey = FormulaUtils.getRowKey(paramList);
            // 公式行所在的模型的数据
            Map<String, Object> intrRow = FormulaUtils.getModelData(_ctx, rowKey, extModel);
            // 本方
            BigDecimal dValue = (BigDecimal) intrRow.get(extDim);

            String secondParam = paramList.get(1).toString();
            if (StringUtils.isBlank(secondParam) || !secondParam.contains("@")) {
                // D is filled back as it is here, so a missing field yields null rather than zero.
                formula.fillBack(dValue);
                return;
            }
            // m@AR_INTR_M_list BAL
            String[] secondSplit = secondParam.split("@");
            String secondModel = secondSplit[0];
            String secondDim = secondSplit[1];
            Map<String, Object> secondIntrRow = FormulaUtils.getModelData(_ctx, rowKey, secondModel);
            // The list rows come from the key secondModel plus "_list"; a null field in any row
            // counts as zero in the sum.
            List<Map<String, Object>> rowList = FormulaUtils.getModelData(_ctx, rowKey, secondModel + "_list");
            // 本方
            BigDecimal eValue = (BigDecimal) secondIntrRow.get(secondDim);
            eValue = eValue == null ? BigDecimal.ZERO : eValue;
            //对方
            BigDecimal sum = BigDecimal.ZERO;
            for (Map<String, Object> rowMap : rowList) {
                BigDecimal v = (BigDecimal) rowMap.get(secondDim);
                v = v == null ? BigDecimal.ZERO : v;
                sum = sum.add(v);
            }
            //分摊
            BigDecimal result;
            if (dValue == null) {
                // Without D there is nothing to allocate, so E itself becomes the result.
                result = eValue;
            } else if (sum.signum() == 0) {
                // A zero list total (or no list rows) leaves no share of D to allocate.
                result = BigDecimal.ZERO;
            } else {
                // Allocates D by E's share of the list total. For example, D=100, E=30 and sum=120
                // give 100 × 0.25 = 25.0000000000.
                result = dValue.multiply(eValue.divide(sum, 15, RoundingMode.HALF_DOWN)).setScale(10, RoundingMode.HALF_DOWN);
            }
            formula.fillBack(result);
        });

    }

    @Override
    protected void initFormula() {

    }
}
