// Stand-in for the host platform's data object: the values of one row of an entity type, with
// reference fields holding the referenced object (read from the store when first needed) and entry
// fields holding their rows.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.orm.query.EntityStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private transient boolean lazy;
    private Object parent;

    public DynamicObject() {
        this(DynamicObjectType.open("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object d = ((DynamicProperty) p).defaultValue();
            if (d != null) {
                values.put(p.getName().toLowerCase(), d);
            }
        }
    }

    /** A reference to the row with this key, read from the store when a field other than id is. */
    public static DynamicObject lazy(DynamicObjectType type, Object pk) {
        DynamicObject d = new DynamicObject(type);
        d.values.put("id", pk);
        d.lazy = true;
        return d;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private DynamicProperty property(String name, boolean forSet) {
        DynamicProperty p = type.findProperty(name);
        if (p == null && type.isOpen() && forSet) {
            p = new DynamicProperty(name, Kind.OBJECT, null, null);
            type.addProperty(p);
        }
        return p;
    }

    private void fill() {
        if (lazy) {
            lazy = false;
            EntityStore.fill(this);
        }
    }

    public Object get(String name) {
        DynamicProperty p = property(name, false);
        if (p != null) {
            if (!"id".equalsIgnoreCase(name)) {
                fill();
            }
            Object v = values.get(p.getName().toLowerCase());
            if (v == null && p.getKind() == Kind.ENTRY) {
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType(), this);
                values.put(p.getName().toLowerCase(), rows);
                return rows;
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (type.isOpen()) {
            return null;
        }
        throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name, true);
        if (p == null) {
            if (name.endsWith("_id") && type.findProperty(name.substring(0, name.length() - 3)) != null) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
        }
        if (!"id".equalsIgnoreCase(name)) {
            fill();
        }
        values.put(p.getName().toLowerCase(), EntityStore.coerce(p, value));
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return getBigDecimal(property.getName());
    }

    public Date getDate(IDataEntityProperty property) {
        return getDate(property.getName());
    }

    public int getInt(IDataEntityProperty property) {
        return getInt(property.getName());
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return getBoolean(property.getName());
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public long getLong(String name) {
        return EntityStore.toLong(get(name));
    }

    public long getLong(int index) {
        return EntityStore.toLong(get(index));
    }

    public int getInt(String name) {
        return (int) EntityStore.toLong(get(name));
    }

    public int getInt(int index) {
        return (int) EntityStore.toLong(get(index));
    }

    public short getShort(String name) {
        return (short) EntityStore.toLong(get(name));
    }

    public double getDouble(String name) {
        BigDecimal d = getBigDecimal(name);
        return d == null ? 0d : d.doubleValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return EntityStore.toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return EntityStore.toDecimal(get(index));
    }

    public boolean getBoolean(String name) {
        return EntityStore.toBool(get(name));
    }

    public boolean getBoolean(int index) {
        return EntityStore.toBool(get(index));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(int index) {
        return (Date) get(index);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return (DynamicObjectCollection) get(index);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    /** The values held, without reading a lazy reference; for the store. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
