package kd.fi.bcm.business.formula.calculate.ctx;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * A hook that adjusts a formula of a calculation (e.g. fills parameters from the sheet context).
 */
@FunctionalInterface
public interface IFormulaHandle {

    /**
     * Adjusts the formula in place. Nothing is returned, so every change must be made on the
     * formula itself.
     */
    void handle(IFormula formula);
}
