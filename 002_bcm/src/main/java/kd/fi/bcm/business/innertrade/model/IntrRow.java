package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of intercompany data: its field values by field number.
 */
public class IntrRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> data;

    public IntrRow(Map<String, Object> data) {
        // A null map becomes an empty insertion-ordered map, so getData never answers null; a
        // given map is kept as is, not copied.
        this.data = data == null ? new LinkedHashMap<>(16) : data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
