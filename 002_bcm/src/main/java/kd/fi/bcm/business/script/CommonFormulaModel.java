package kd.fi.bcm.business.script;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A formula as the formula editor stores it in a cell: the formula text and its conditions by key
 * (e.g. "extendsFormula", the expression of an extension-data formula); travels serialized.
 */
public class CommonFormulaModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> conditions;

    public CommonFormulaModel(Map<String, Object> conditions) {
        this.conditions = conditions == null ? new HashMap<>(8) : new HashMap<>(conditions);
    }

    public Object getCondition(String key) {
        return conditions.get(key);
    }
}
