package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;

/**
 * Calculates the formulas of one name: first given the context and the formulas, then run.
 */
public interface ICalculateHandle<T> {

    /**
     * Must be called before calculate.
     */
    void initEvn(ICalContext ctx, List<T> formulas);

    void calculate();
}
