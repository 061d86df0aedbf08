/*
 * Calculation handler for collect formulas. Formulas whose text contains '@' go to the context's
 * collect result handle. The rest are filtered through the context's check predicate, calculated
 * by a handler the factory picks, and then passed to the stable result handle. Without a collect
 * result handle, execution fails with a KDException, which AbstractCalculate's doCaculate catches
 * and sets on every formula of the batch.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.exception.KDException;
import kd.fi.bcm.business.formula.factory.FormulaCalculateFactory;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.IFormula;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CollectCalculate extends AbstractCalculate<Formula> {

    @Override
    protected void execCalculate(List<Formula> formulas) {
        // 含@的公式交给汇总结果钩子处理，其余公式统一计算
        if (_ctx.getCollectResultHandle() != null) {
            List<IFormula> formulaList = new ArrayList<>(16);
            for (Formula formula : formulas) {
                // The '@' test is run on the formula's full text.
                if (formula.toString().indexOf("@") != -1) {
                    _ctx.getCollectResultHandle().handle(formula, _ctx);
                } else {
                    formulaList.add(formula);
                }
            }
            if (!formulaList.isEmpty()) {
                Predicate checkFormulaHandle = _ctx.getCheckFormulaHandle();
                if (checkFormulaHandle != null) {
                    Iterator<IFormula> iterator = formulaList.iterator();
                    while (iterator.hasNext()) {
                        IFormula formula = iterator.next();
                        // A true result means the predicate has already given the formula its
                        // value, so it is removed from calculation.
                        if (checkFormulaHandle.test(formula)) {
                            iterator.remove();
                        }
                    }
                }
                if (formulaList.isEmpty()) {
                    return;
                }
                // Every remaining formula is calculated by the handler for the first formula's
                // name. That handler then runs its own initEvn and calculate on the same context.
                ICalculateHandle<IFormula> calculateHandle = FormulaCalculateFactory.getCalculateHandle(formulaList.get(0).getName());
                calculateHandle.initEvn(_ctx, formulaList);
                calculateHandle.calculate();
                // Runs only after calculate, so each formula already holds its value when it is
                // handed on.
                if (_ctx.getCollectStableResultHandle() != null) {
                    _ctx.getCollectStableResultHandle().handle(formulaList);
                }
            }
        } else {
            throw new KDException("please provide CollectResultHandle implement.");
        }
    }

    @Override
    protected void initFormula() {
    }
}
