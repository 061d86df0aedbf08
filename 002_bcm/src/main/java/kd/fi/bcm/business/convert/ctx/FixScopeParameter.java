package kd.fi.bcm.business.convert.ctx;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The fixed members of a conversion: entity, year, period, scenario and source currency, each one
 * member of its dimension, in the order they were added.
 */
public class FixScopeParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion order is kept. Adding a dimension again replaces its member but keeps its first
     * position. Serializing needs SimpleVo to be serializable too.
     */
    private final Map<DimTypesEnum, SimpleVo> fixScopes = new LinkedHashMap<>(8);

    public void addFixScope(DimTypesEnum dim, SimpleVo member) {
        fixScopes.put(dim, member);
    }

    /**
     * The fixed member of the dimension, null when it has none.
     */
    public SimpleVo getFixScopeByDimType(DimTypesEnum dim) {
        return fixScopes.get(dim);
    }

    public Iterator<Map.Entry<DimTypesEnum, SimpleVo>> iterator() {
        return fixScopes.entrySet().iterator();
    }
}
