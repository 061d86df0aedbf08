package kd.fi.bcm.business.template.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * A model object held as a keyed map of its field values, bound to the data entity it is read from
 * and written to ("bcm_x" for an entity, "bcm_x.entry" for an entry of it). Plain values are copied
 * to the same-named fields of the entity; fields for which {@link #isIncludeField(Object)} is true
 * hold other model objects or lists of entries and are written through them.
 */
public class DynaEntityObject extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private String dataEntityNumber;

    public long getId() {
        return (Long) get("id");
    }

    public void setId(long id) {
        put("id", id);
    }

    public String getName() {
        return (String) get("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getNumber() {
        return (String) get("number");
    }

    public void setNumber(String number) {
        put("number", number);
    }

    /**
     * Binds the permission class given as {"id":..,"number":..}: its id is the permclass field,
     * its number is kept beside it.
     */
    public void setPermClass(com.alibaba.fastjson.JSONObject permClass) {
        // A null permission class stores null under both keys rather than removing them.
        // {"id":1001,"number":"P01"} gives permclass 1001 and permclassnumber "P01".
        put("permclass", permClass == null ? null : permClass.getLong("id"));
        put("permclassnumber", permClass == null ? null : permClass.getString("number"));
    }

    public String getDataEntityNumber() {
        return dataEntityNumber;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }

    /**
     * The value under the key, or the default when the key holds nothing.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue) {
        Object v = get(key);
        // A key mapped to null also gives the default.
        return v == null ? defaultValue : (T) v;
    }

    /**
     * The entity number of the common-dimension entries of this object.
     */
    public String getCommonDataEntityNumber() {
        // For "bcm_x" this is "bcm_x.commembentry", a form resolveType accepts.
        return getDataEntityNumber() + ".commembentry";
    }

    /**
     * The entity number of the spread-dimension entries of this object.
     */
    public String getSpreadDataEntityNumber() {
        // For "bcm_x" this is "bcm_x.spreadmembentry".
        return getDataEntityNumber() + ".spreadmembentry";
    }

    /**
     * True for the keys that hold model objects or entry lists rather than plain field values.
     */
    protected boolean isIncludeField(Object key) {
        Object v = super.get(key);
        // A null value counts as plain, so it is copied as null when the entity has the field.
        return v instanceof DynaEntityObject || v instanceof Collection;
    }

    /**
     * Takes id, name and number (those the object's type has) from a loaded object.
     */
    public void loadSimpleDynamicObject(DynamicObject dyna) {
        if (dyna == null) {
            return;
        }
        for (String field : new String[] {"id", "name", "number"}) {
            if (dyna.containsProperty(field)) {
                Object v = dyna.get(field);
                // Multilingual values are kept in string form, so getName returns a String rather
                // than failing its cast.
                put(field, v instanceof kd.bos.dataentity.entity.ILocaleString ? v.toString() : v);
            }
        }
    }

    /**
     * An empty object of this model's data entity type.
     */
    protected DynamicObject newSimpleDynamicObject() {
        // The type is resolved again on every call.
        return new DynamicObject(resolveType(getDataEntityNumber()));
    }

    /**
     * An object of this model's data entity type carrying the plain values of the model.
     */
    protected DynamicObject convert2SimpleDynamicObject() {
        DynamicObject dyna = newSimpleDynamicObject();
        for (Map.Entry<String, Object> e : entrySet()) {
            // Keys the entity type lacks are dropped without error.
            if (!isIncludeField(e.getKey()) && dyna.containsProperty(e.getKey())) {
                dyna.set(e.getKey(), e.getValue());
            }
        }
        return dyna;
    }

    /**
     * The rows this object adds to an entry of the parent object; one row of its plain values.
     */
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        // seq is taken from the shared counter only when the type has it; otherwise the counter
        // does not advance.
        if (dyna.containsProperty("seq")) {
            dyna.set("seq", incrementer.getAndIncrement());
        }
        coll.add(dyna);
        return coll;
    }

    /**
     * The object to save: the plain values, references to the model objects held (by id) and the
     * rows of the entry lists held.
     */
    public DynamicObject genDynamicObject() {
        DynamicObject dyna = convert2SimpleDynamicObject();
        for (Map.Entry<String, Object> e : entrySet()) {
            if (!isIncludeField(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof Collection) {
                // A new counter per list, so each list numbers its rows 0, 1, 2 and so on. An
                // object adding several rows continues that count.
                AtomicInteger incrementer = new AtomicInteger(0);
                for (Object o : (Collection<?>) v) {
                    // Elements that are not model objects are skipped.
                    if (!(o instanceof DynaEntityObject)) {
                        continue;
                    }
                    DynaEntityObject entry = (DynaEntityObject) o;
                    String entryNumber = entry.getDataEntityNumber();
                    // The entry name is the part after the first dot:
                    // "bcm_templateentity.arearangeentry" gives "arearangeentry". Without an
                    // entity number, the map key is used.
                    String entryName = entryNumber == null ? e.getKey() : entryNumber.substring(entryNumber.indexOf('.') + 1);
                    // Rows for an entry the entity lacks are dropped.
                    if (!dyna.containsProperty(entryName)) {
                        continue;
                    }
                    DynamicObjectCollection rows = dyna.getDynamicObjectCollection(entryName);
                    for (DynamicObject row : entry.genDynamicObjectCollection(dyna, incrementer)) {
                        // The rows were built with the saved object as parent; they are tied to it
                        // again as they are added.
                        row.setParent(dyna);
                        rows.add(row);
                    }
                }
            } else if (dyna.containsProperty(e.getKey())) {
                // A held model object is stored as its id.
                dyna.set(e.getKey(), v instanceof DynaEntityObject ? ((DynaEntityObject) v).get("id") : v);
            }
        }
        return dyna;
    }

    /**
     * The type of "bcm_x" or of the entry "bcm_x.entry".
     */
    protected static DynamicObjectType resolveType(String number) {
        // "bcm_templateentity" gives the main type; "bcm_templateentity.arearangeentry" gives the
        // row type of that entry.
        int dot = number.indexOf('.');
        MainEntityType main = EntityMetadataCache.getDataEntityType(dot < 0 ? number : number.substring(0, dot));
        if (dot < 0) {
            return main;
        }
        IDataEntityProperty p = main.getProperties().get(number.substring(dot + 1));
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getEntryType() != null) {
            return ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getEntryType();
        }
        // A name after the dot that is not an entry of the main entity throws.
        throw new kd.bos.exception.KDBizException("The entity " + main.getName() + " has no entry " + number.substring(dot + 1));
    }
}
