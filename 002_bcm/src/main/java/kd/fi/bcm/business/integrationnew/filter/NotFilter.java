package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * The negation of another filter (not equal, not included, out of range, not fitting).
 */
public class NotFilter implements IFilter<String> {

    private final IFilter<String> filter;

    public NotFilter(IFilter<String> filter) {
        this.filter = filter;
    }

    @Override
    public boolean isMatched(MappedSourceItem item, String value, IIntegrateContext ctx) {
        // A null value matches neither the filter nor its negation. The wrapped filter only ever
        // sees non-null values.
        return value != null && !filter.isMatched(item, value, ctx);
    }
}
