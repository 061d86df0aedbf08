package kd.fi.bcm.business.util.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers on collections of data objects.
 */
public class DynamicObjectCollectionUtil {

    private DynamicObjectCollectionUtil() {
    }

    /** The ids of the objects a reference field of the rows points to (rows without one left out). */
    public static Long[] getFieldPKArray(Collection<DynamicObject> rows, String field) {
        // A reference field gives the referenced object's primary key; any other value is used as
        // it is.
        return rows.stream().map(r -> {
            Object v = r.get(field);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            return v;
        }).filter(v -> v != null).map(v -> Long.valueOf(v.toString())).toArray(Long[]::new);
    }
}
