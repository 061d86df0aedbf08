package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * Tells whether a source value falls in the scope of a mapped source item.
 */
public interface IFilter<T> {

    /**
     * Each implementation shown here answers false for a null value.
     */
    boolean isMatched(MappedSourceItem item, T value, IIntegrateContext ctx);
}
