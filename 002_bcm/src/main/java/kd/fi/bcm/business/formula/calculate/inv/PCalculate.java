/*
 * Binds the investment value formula type to the calculation framework; both hooks are empty, so
 * these formulas get no value here.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.PFormula;

/**
 * 投资公式值计算函数类
 */
public class PCalculate extends AbstractCalculate<PFormula> {

    @Override
    protected void execCalculate(List<PFormula> formulas) {
    }

    @Override
    protected void initFormula() {

    }
}
