// Stand-in for the host platform's entity type: a name, the table behind it and its fields. An
// open type (for objects made with no type) takes a new field on each first set.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private boolean open;
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public static DynamicObjectType open(String name) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.open = true;
        return t;
    }

    public String getName() {
        return name;
    }

    /** The table that stores the type's rows. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isOpen() {
        return open;
    }

    /** For an entry type, the type that holds the entry collection. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public DynamicProperty findProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty getPrimaryKey() {
        return findProperty("id");
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A deserialized type of the schema (or an entry of one) is the schema's own type again, so
     * serialized objects keep working with the cached metadata; other types stay copies.
     */
    protected Object readResolve() {
        try {
            if (parent == null && kd.bos.entity.EntityMetadataCache.exists(name)) {
                DynamicObjectType main = kd.bos.entity.EntityMetadataCache.getDataEntityType(name);
                return main.getClass() == getClass() ? main : this;
            }
            if (parent != null) {
                IDataEntityProperty p = parent.getProperties().get(name);
                if (p instanceof DynamicProperty && ((DynamicProperty) p).getEntryType() != null
                        && ((DynamicProperty) p).getEntryType().getName().equals(name)) {
                    return ((DynamicProperty) p).getEntryType();
                }
            }
        } catch (RuntimeException e) {
            return this;
        }
        return this;
    }
}
