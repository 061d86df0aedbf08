/*
 * Matches when the value is exactly one of the item's members, at any position; a null value never
 * matches.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * The value is one of the item's members.
 */
public class IncludeFilter implements IFilter<String> {

    @Override
    public boolean isMatched(MappedSourceItem item, String value, IIntegrateContext ctx) {
        return value != null && item.getNumbers().contains(value);
    }
}
