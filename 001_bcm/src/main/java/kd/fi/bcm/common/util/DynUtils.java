/*
 * Reads fields the same way from loaded objects and query rows. getBaseId and the getProperty
 * overloads go through has and read, which check that a field exists before calling get; getBaseId
 * tries the name, then name_id, then name.id, and toLong turns whatever it finds (object, number
 * or text) into an id. Writes go straight to set.
 */
package kd.fi.bcm.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 数据对象读写：加载的对象（引用字段为对象）与查询行（引用字段为 id，或以 xxx_id、xxx.id 选出）一样读取
 */
public class DynUtils {

    private DynUtils() {
    }

    /**
     * 引用字段的 id：字段值为对象时取其主键，为数值时即 id；对象没有该字段时找 字段_id、字段.id；都没有为 0
     */
    public static long getBaseId(DynamicObject data, String propertyName) {
        // E.g. a query row with org_id = 5 gives null for org, then 5 from org_id; a stored 0 is
        // not null, so it stops the fallback.
        Object value = read(data, propertyName);
        if (value == null) {
            value = read(data, propertyName + "_id");
        }
        if (value == null) {
            value = read(data, propertyName + ".id");
        }
        return toLong(value);
    }

    /**
     * 同 {@link #getBaseId(DynamicObject, String)}；algoKey 标明调用处，便于排查
     */
    public static long getBaseId(String algoKey, DynamicObject data, String propertyName) {
        return getBaseId(data, propertyName);
    }

    /**
     * 字段值的文本；对象没有该字段时为 null
     */
    public static String getProperty(DynamicObject data, String propertyName) {
        if (!has(data, propertyName)) {
            return null;
        }
        return data.getString(propertyName);
    }

    /**
     * 字段值；对象没有该字段或值为 null 时为 defaultValue
     */
    public static Object getProperty(String algoKey, DynamicObject data, String propertyName, Object defaultValue) {
        Object value = read(data, propertyName);
        return value == null ? defaultValue : value;
    }

    /**
     * 设置字段值；引用字段可给 id
     */
    public static void setProperty(String algoKey, DynamicObject data, String propertyName, Object value) {
        data.set(propertyName, value);
    }

    /**
     * 实体可直接查询的字段（不含分录）：引用字段查询得到 id
     */
    public static Set<String> getDynamicTypeProperties(String entityNumber) {
        Set<String> names = new LinkedHashSet<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            // Entry properties are left out; all other names are kept in the order getProperties
            // returns them.
            if (((DynamicProperty) p).getKind() != DynamicProperty.Kind.ENTRY) {
                names.add(p.getName());
            }
        }
        return names;
    }

    private static boolean has(DynamicObject data, String propertyName) {
        if (data == null) {
            return false;
        }
        DynamicObjectType type = data.getDynamicObjectType();
        // A dotted path is not a property of the type, so containsProperty is asked only for plain
        // names.
        return type.findProperty(propertyName) != null || (!propertyName.contains(".") && data.containsProperty(propertyName));
    }

    private static Object read(DynamicObject data, String propertyName) {
        if (data == null) {
            return null;
        }
        // Dotted paths such as org.id are tried even when has says no; a get that rejects the name
        // yields null instead of throwing.
        if (has(data, propertyName) || propertyName.contains(".")) {
            try {
                return data.get(propertyName);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            // An object reference becomes its primary key, itself converted recursively; no key
            // gives 0.
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : toLong(pk);
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        // Text is trimmed and parsed, so blank text gives 0 and non-numeric text throws
        // NumberFormatException.
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }
}
