/*
 * Fills each formula with its own-side value and may record a difference row for the inner-trade
 * data. The second parameter names the model and field for that own-side value, and the third
 * names the counterpart value. The fourth names a field that is summed over its model's _list
 * rows. When the counterpart value minus that sum is nonzero, a row marked isDiffRow is appended
 * to that list. It holds the first parameter under the context dim name and the difference under
 * the summed field.
 */
package kd.fi.bcm.business.formula.calculate.innertrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.innertrade.MfFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.util.FormulaUtils;

/**
 * 内部交易差异行
 */
public class MfCalculate extends AbstractCalculate<MfFormula> {

    @Override
    protected void execCalculate(List<MfFormula> formulas) {
        // 1、获取D的合并行，Mn的合并行
        formulas.forEach(formula -> {
            ParamList paramList = formula.getParamList();
            // 账户
            String dValue = paramList.get(0).toString();
            String rowKey = FormulaUtils.getRowKey(paramList);
            // The context property dim names the key under which the account goes in a difference
            // row; if it is unset the key is null, which HashMap accepts.
            String dimName = (String) _ctx.getProperty("dim");
            // m@AR_INTR_M_list Dimxxx 本方
            String paramItem = paramList.get(1).toString();
            String[] split = paramItem.split("@");
            String extModel = split[0];
            String extDim = split[1];
            Map<String, Object> intrRow = FormulaUtils.getModelData(_ctx, rowKey, extModel);
            // st@AR_INTR_M_list c2 对方
            String secondParam = paramList.get(2).toString();
            String[] secondSplit = secondParam.split("@");
            String secondModel = secondSplit[0];
            String secondDim = secondSplit[1];
            Map<String, Object> secondIntrRow = FormulaUtils.getModelData(_ctx, rowKey, secondModel);

            // m@AR_INTR_M_list Item 对方
            String thirdParam = paramList.get(3).toString();
            String[] thirdSplit = thirdParam.split("@");
            String thirdModel = thirdSplit[0];
            String thirdDim = thirdSplit[1];
            // The parameters at indexes 1 to 3 must each contain "@", as index 1 of every split is
            // read without a check.
            List<Map<String, Object>> rowList = FormulaUtils.getModelData(_ctx, rowKey, thirdModel + "_list");
            // 本方
            Object memValue = intrRow.get(extDim);
            // 对方
            BigDecimal value = (BigDecimal) secondIntrRow.get(secondDim);
            value = value == null ? BigDecimal.ZERO : value;
            //所有对方和
            BigDecimal sum = BigDecimal.ZERO;
            for (Map<String, Object> rowMap : rowList) {
                BigDecimal v = (BigDecimal) rowMap.get(thirdDim);
                v = v == null ? BigDecimal.ZERO : v;
                sum = sum.add(v);
            }
            //差异
            BigDecimal result = value.subtract(sum).setScale(10, RoundingMode.HALF_DOWN);
            // 差异行处理
            if (result.compareTo(BigDecimal.ZERO) != 0) {
                Map<String, Object> mapRow = new HashMap<>();
                mapRow.put(dimName, dValue);
                mapRow.put(thirdDim, result);
                mapRow.put("isDiffRow", true);
                rowList.add(mapRow);
            }

            // The own-side value, not the difference, is the formula's result.
            formula.fillBack(memValue);
        });
    }

    @Override
    protected void initFormula() {

    }

}
