/*
 * Matches only when the value exactly equals the item's first member; a null value never matches
 * and never reaches equals.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * The value is the item's member.
 */
public class EqualsFilter implements IFilter<String> {

    @Override
    public boolean isMatched(MappedSourceItem item, String value, IIntegrateContext ctx) {
        return value != null && value.equals(item.getNumber());
    }
}
