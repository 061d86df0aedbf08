/*
 * Maps a formula name to its call model and its batch calculation. Entries of FormulaEnum, matched
 * ignoring case, are tried before names registered with FormulaRegister, which all share
 * ExternalFormula and ExternalCalculate. Any other name throws KDBizException.
 */
package kd.fi.bcm.business.formula.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.ICalculateHandle;
import kd.fi.bcm.business.formula.calculate.external.ExternalCalculate;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.register.FormulaRegister;

/**
 * Creates the model of a formula call and the calculation of a formula's batches by the formula's
 * name: the built-in formulas of {@link FormulaEnum}, then the formulas registered by external
 * services.
 */
public class FormulaCalculateFactory {

    private FormulaCalculateFactory() {
    }

    public static IFormula getFormulaModel(String name) {
        FormulaEnum e = FormulaEnum.getByCode(name);
        if (e != null) {
            return e.newFormula();
        }
        if (FormulaRegister.isExternalFormula(name)) {
            // The external model is built with the name the register gives back, not the text as
            // written.
            return new ExternalFormula(FormulaRegister.getRegisteredName(name));
        }
        throw new KDBizException(String.format(ResManager.loadKDString("公式%s不存在。", "FormulaCalculateFactory_0", "fi-bcm-business", new Object[0]), name));
    }

    @SuppressWarnings("unchecked")
    public static <T> ICalculateHandle<T> getCalculateHandle(String name) {
        FormulaEnum e = FormulaEnum.getByCode(name);
        if (e != null) {
            ICalculateHandle<?> handle = e.newCalculateHandle();
            // A built-in formula without a calculation class, such as VDm, is rejected here with
            // its own message instead of returning null.
            if (handle == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式%s不支持在此计算。", "FormulaCalculateFactory_1", "fi-bcm-business", new Object[0]), name));
            }
            // The cast to T is unchecked, so a handle of the wrong type surfaces only where the
            // caller uses it.
            return (ICalculateHandle<T>) handle;
        }
        if (FormulaRegister.isExternalFormula(name)) {
            return (ICalculateHandle<T>) new ExternalCalculate();
        }
        throw new KDBizException(String.format(ResManager.loadKDString("公式%s不存在。", "FormulaCalculateFactory_0", "fi-bcm-business", new Object[0]), name));
    }
}
