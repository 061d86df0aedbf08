/*
 * Implements a LEN function that requires exactly one parameter and sets the formula's value to
 * the length of that parameter's string form, or 0 when the parameter is null. Empty or extra
 * parameters record an exception on the formula instead of throwing, and the method returns
 * without setting a value.
 */
package kd.fi.bcm.business.formula.calculate.chk;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.model.IFormula;

import org.apache.commons.collections.CollectionUtils;

public class LENCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        if (CollectionUtils.isEmpty(f.getParamList())) {
            f.setException(new KDBizException(ResManager.loadKDString(
                    "参数不允许为空!", "LENCalculate_0", "fi-bcm-business",
                    new Object[0])));
            return;
        }
        if (f.getParamList().size() > 1) {
            f.setException(new KDBizException(ResManager.loadKDString(
                    "参数只允许为1个!", "LENCalculate_1", "fi-bcm-business",
                    new Object[0])));
            return;
        }
        Object value = f.getParamList().get(0).getParam();
        f.setValue(value == null ? 0 : value.toString().length());
    }
}
