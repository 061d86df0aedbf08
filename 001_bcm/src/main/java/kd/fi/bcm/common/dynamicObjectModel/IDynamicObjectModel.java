/*
 * A DynamicObject-like accessor contract over backing data of type T. It provides typed getters by
 * property name, generic get and set, and access to the underlying object. Each implementation
 * decides what reference getters and writes do.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 类DynamicObject模型
 */
public interface IDynamicObjectModel<T> extends Cloneable {
    String getString(String propertyName);

    ILocaleString getLocaleString(String propertyName);

    int getInt(String propertyName);

    long getLong(String propertyName);

    boolean getBoolean(String propertyName);

    BigDecimal getBigDecimal(String propertyName);

    Date getDate(String propertyName);

    DynamicObject getDynamicObject(String propertyName);

    DynamicObjectCollection getDynamicObjectCollection(String propertyName);

    long getBaseDataId(String propertyName);

    Object get(String propertyName);

    boolean containsProperty(String propertyName);

    void set(String propertyName, Object value);

    T getData();

    void setData(T data);

    /**
     * The default returns null, so callers must handle null unless the implementation overrides
     * copy.
     */
    default IDynamicObjectModel copy(boolean isOrmCopy) {
        return null;
    }
}
