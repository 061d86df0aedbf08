package kd.fi.bcm.business.script;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A formula as the formula editor stores it in a cell: its conditions by key (e.g.
 * "extendsFormula", the expression of an extension-data formula) and the members it fixes by
 * dimension number, which override those of the context; travels serialized.
 */
public class CommonFormulaModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values must be Serializable, or serializing the model fails.
     */
    private final Map<String, Object> conditions = new HashMap<>(8);
    private final Map<String, String> dims = new HashMap<>(8);

    public Object getCondition(String key) {
        // Null when the key was never added.
        return conditions.get(key);
    }

    public void addCondition(String key, Object value) {
        conditions.put(key, value);
    }

    /** The member the formula fixes for the dimension; null when it takes the context's. */
    public String getDim(String dimNumber) {
        // Null when the formula does not fix the dimension.
        return dims.get(dimNumber);
    }
}
