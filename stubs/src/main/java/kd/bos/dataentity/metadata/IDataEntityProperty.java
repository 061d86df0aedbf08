// Stand-in for the host platform's entity property: a named field of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The column the property is stored in; empty for one not stored in a column of its own. */
    String getAlias();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
