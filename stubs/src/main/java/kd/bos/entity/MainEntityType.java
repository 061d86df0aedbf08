// Stand-in for the host platform's main entity type (a form, bill or base data entity).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field by name, the entries' fields included. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getKind() == DynamicProperty.Kind.ENTRY) {
                dp.getEntryType().getProperties().forEach(e -> fields.putIfAbsent(e.getName(), e));
            } else {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The entry types by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getKind() == DynamicProperty.Kind.ENTRY) {
                entries.put(dp.getName(), dp.getEntryType());
            }
        }
        return entries;
    }
}
