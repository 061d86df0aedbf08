// Stand-in for the host platform's data-layer object helpers: copies of data objects.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    private OrmUtils() {
    }

    /**
     * A copy of a data object with copies of its entry rows (references shared). onlyDbProperty
     * keeps only the fields the entity stores; clearPrimaryKeyValue leaves the copy and its rows
     * without ids, as new objects to save.
     */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            String name = e.getKey();
            if (clearPrimaryKeyValue && "id".equals(name)) {
                continue;
            }
            if (onlyDbProperty && !"id".equals(name) && source.getDynamicObjectType().getProperty(name) == null) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    DynamicObject rowCopy = (DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue);
                    rowCopy.setParent(copy);
                    copies.add(rowCopy);
                }
                copy.values().put(name, copies);
            } else {
                copy.values().put(name, v);
            }
        }
        return copy;
    }
}
