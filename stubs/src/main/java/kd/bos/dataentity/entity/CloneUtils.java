// Stand-in for the platform's deep copy of data entities.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Deep copies a data entity: plain values and references are copied, entry rows are copied row by
 * row. With clearPrimaryKeyValue the copy and its rows have no ids, so they save as new rows.
 */
public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /**
     * @param onlyDbProperty copy only stored properties; every property of a stand-in entity is
     *                       stored, so all are copied
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObjectType type, Object source) {
        return copy(type, (DynamicObject) source);
    }

    public Object clone(Object source) {
        DynamicObject dy = (DynamicObject) source;
        return copy(dy.getDataEntityType(), dy);
    }

    private DynamicObject copy(DynamicObjectType type, DynamicObject source) {
        DynamicObject target = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            String name = prop.getName();
            if (prop.getKind() == DynamicProperty.Kind.ENTRY) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    DynamicObject rowCopy = copy(prop.getEntryType(), row);
                    rows.add(rowCopy);
                }
            } else if ("id".equalsIgnoreCase(name)) {
                if (!clearPrimaryKeyValue) {
                    target.set(name, source.get(name));
                }
            } else {
                target.set(name, source.get(name));
            }
        }
        return target;
    }
}
