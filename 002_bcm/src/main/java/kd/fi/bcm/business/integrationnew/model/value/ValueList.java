/*
 * Holds the ValueItems found for one mapped row, in the order they were added.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.util.ArrayList;
import java.util.List;

/**
 * The values found for one mapped row.
 */
public class ValueList {

    private final List<ValueItem> values = new ArrayList<>();

    /**
     * Returns this list, so a value can be added straight onto the result of a computeIfAbsent
     * lookup.
     */
    public ValueList addValue(ValueItem item) {
        values.add(item);
        return this;
    }

    public List<ValueItem> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
