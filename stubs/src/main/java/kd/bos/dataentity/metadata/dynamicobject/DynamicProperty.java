// Stand-in for the host platform's entity fields: one field of an entity type as the schema file
// (schema/entities.txt) declares it, with the value kind, the column that stores it and, for a
// reference or an entry collection, the type it points to.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public enum Kind { TEXT, MTEXT, LONG, INT, DECIMAL, DATE, BOOL, REF, ENTRY, OBJECT }

    private final String name;
    private final Kind kind;
    private final String column;
    private final String refEntity;
    private DynamicObjectType entryType;

    public DynamicProperty(String name, Kind kind, String column, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    @Override
    public String getAlias() {
        return column == null ? "" : column;
    }

    public String getColumn() {
        return column;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case TEXT: return String.class;
            case MTEXT: return LocaleString.class;
            case LONG: return Long.class;
            case INT: return Integer.class;
            case DECIMAL: return BigDecimal.class;
            case DATE: return Date.class;
            case BOOL: return Boolean.class;
            case REF: return DynamicObject.class;
            case ENTRY: return DynamicObjectCollection.class;
            default: return Object.class;
        }
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The value a new object holds before anything is set. */
    public Object defaultValue() {
        switch (kind) {
            case TEXT: return "";
            case LONG: return 0L;
            case INT: return 0;
            case DECIMAL: return BigDecimal.ZERO;
            case BOOL: return Boolean.FALSE;
            default: return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
