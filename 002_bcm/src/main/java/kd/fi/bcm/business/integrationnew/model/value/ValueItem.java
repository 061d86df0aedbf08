package kd.fi.bcm.business.integrationnew.model.value;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;

/**
 * A value an integration found for a mapped row, with its properties: the target members it goes
 * to (by dimension number) where they differ from the mapped row's, and notes of the run
 * (isNumber, error...); and where the value came from.
 */
public class ValueItem {

    private Object value;
    /**
     * Kept in insertion order. OlapOutput writes String values whose key is a model dimension as
     * members, and later keys override earlier ones.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private DataTraceFrom dataTraceFrom;

    public ValueItem() {
    }

    /** A copy of the item's properties, for another value of the same data. */
    public ValueItem(ValueItem other) {
        // Properties are copied shallowly into a new map. The trace is not copied and stays null.
        this.value = other.value;
        this.properties.putAll(other.properties);
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Map<String, Object> getProperties() {
        // The live map, so changes made through it affect the item.
        return properties;
    }

    public DataTraceFrom getDataTraceFrom() {
        return dataTraceFrom;
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }

    @Override
    public String toString() {
        return value + properties.toString();
    }
}
