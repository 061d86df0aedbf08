// Stand-in for the host platform's ORM utilities (kd.bos.orm.impl.ORMUtil): the rows of a DataSet
// as a collection of flat objects named by the DataSet's fields, as a query of the entity gives them.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

public class ORMUtil {

    private ORMUtil() {
    }

    /**
     * Reads the remaining rows of the DataSet (and closes it); each row becomes an object with one
     * property a field, typed by the values found.
     */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        List<Row> rows = new ArrayList<>();
        try (DataSet in = ds) {
            in.forEachRemaining(rows::add);
        }
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (int i = 0; i < names.length; i++) {
            Kind kind = Kind.TEXT;
            for (Row row : rows) {
                Object v = row.get(i);
                if (v != null) {
                    kind = kindOf(v);
                    break;
                }
            }
            if (type.findProperty(names[i]) == null) {
                type.addProperty(new DynamicProperty(names[i], kind, null, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Row row : rows) {
            DynamicObject d = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                d.values().put(names[i].toLowerCase(), row.get(i));
            }
            result.add(d);
        }
        return result;
    }

    private static Kind kindOf(Object v) {
        if (v instanceof Long) {
            return Kind.LONG;
        }
        if (v instanceof Integer) {
            return Kind.INT;
        }
        if (v instanceof BigDecimal) {
            return Kind.DECIMAL;
        }
        if (v instanceof Date) {
            return Kind.DATE;
        }
        if (v instanceof Boolean) {
            return Kind.BOOL;
        }
        return Kind.TEXT;
    }
}
