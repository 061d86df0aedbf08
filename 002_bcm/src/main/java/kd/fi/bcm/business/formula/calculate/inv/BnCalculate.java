/*
 * Calculator for ADJFormula lists whose execute and initialise steps are both empty, so it neither
 * fills back nor flags any formula.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.adjust.ADJFormula;

public class BnCalculate extends AbstractCalculate<ADJFormula> {

    @Override
    protected void execCalculate(List<ADJFormula> formulas) {

    }

    @Override
    protected void initFormula() {

    }
}
