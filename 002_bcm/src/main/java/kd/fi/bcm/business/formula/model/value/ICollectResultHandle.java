package kd.fi.bcm.business.formula.model.value;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;

/**
 * Takes the results of collect formulas (those computed for a whole float area at once) and fills
 * the single formula of the current key.
 */
public interface ICollectResultHandle {

    /**
     * @param collects the batch result of the formula (per key), null when it was not computed
     * @param dynaKey the float key currently being evaluated (its key: the members of the float dimensions)
     */
    void handle(Object collects, IPackKey<List<String>> dynaKey, IFormula formula, ICalContext ctx);

    /**
     * Fills one formula from the batch results. A handler that keeps no batch results of its own
     * hands the formula on without a result or key.
     */
    default void handle(IFormula formula, ICalContext ctx) {
        // Implementations must accept a null result and a null key here.
        handle(null, null, formula, ctx);
    }
}
