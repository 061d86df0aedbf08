package kd.fi.bcm.business.integrationnew.filter;

import java.util.List;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * The value lies between the item's first and last member, both included, in the order of the
 * numbers' text (the bounds may be given either way round).
 */
public class RangeFilter implements IFilter<String> {

    @Override
    public boolean isMatched(MappedSourceItem item, String value, IIntegrateContext ctx) {
        if (value == null) {
            return false;
        }
        List<String> numbers = item.getNumbers();
        // Only the first and last numbers count; members in between are ignored. An item without
        // numbers throws IndexOutOfBoundsException.
        String low = numbers.get(0);
        String high = numbers.get(numbers.size() - 1);
        if (low.compareTo(high) > 0) {
            String t = low;
            low = high;
            high = t;
        }
        // This is text order, not numeric. With bounds "1001" and "2001", "15" lies inside and
        // "900" does not.
        return value.compareTo(low) >= 0 && value.compareTo(high) <= 0;
    }
}
