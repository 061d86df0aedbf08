/*
 * Fills each formula with a single value from model data: the first parameter is split at '@', the
 * part before it picks the row that FormulaUtils.getModelData returns, and the part after it is
 * the key read from that row.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.GevFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;

public class GevCalculate extends AbstractCalculate<GevFormula>{

	@Override
	protected void execCalculate(List<GevFormula> formulas) {
		formulas.forEach(formula -> {
			ParamList paramList = formula.getParamList();
			String paramItem = paramList.get(0).toString();
			String[] split = paramItem.split("@");
			String extModel = split[0];
			String extDim = split[1];
			
			Map<String, Object> intrRow = (Map<String, Object>) FormulaUtils.getModelData(_ctx, paramList, extModel);
			
			Object value = intrRow.get(extDim);
			// Only BigDecimal values have their trailing zeros removed; any other value is filled
			// back as read.
			if (value instanceof BigDecimal) {
				value = InvestFormulaParseHelper.delTailZero((BigDecimal)value);
			}
			
			formula.fillBack(value);
		});
	}

	@Override
	protected void initFormula() {
		//nothing to do
	}
}
