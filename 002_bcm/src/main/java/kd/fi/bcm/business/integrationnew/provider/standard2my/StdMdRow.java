package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * A row of standard source data (a ledger balance row...): its values by name, as the source gave
 * them.
 */
public class StdMdRow implements IRow {

    private final Map<String, Object> values;

    public StdMdRow(Map<String, Object> values) {
        // The values are copied into a LinkedHashMap, so put leaves the caller's map unchanged,
        // and the keys keep the given map's order.
        this.values = new LinkedHashMap<>(values);
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Set<String> getKeySet() {
        // This is a live view: removing a key from it removes the value from the row.
        return values.keySet();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
