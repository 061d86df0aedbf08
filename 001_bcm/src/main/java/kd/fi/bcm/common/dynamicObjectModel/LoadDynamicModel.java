/*
 * Wraps a full DynamicObject and sends every property read and write through DynUtils with an algo
 * key. The key defaults to the entity type name. Typed getters convert the generic get result with
 * ObjectConverter. copy clones the model, then swaps in a copied DynamicObject. Subclasses change
 * set or the reference getters.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 通过Load等方式读取得到：包含全部字段
 */
public class LoadDynamicModel implements IDynamicObjectModel<DynamicObject> {
    /**
     * Fixed at construction and passed to every DynUtils call.
     */
    private String algoKey;
    private DynamicObject data;

    public LoadDynamicModel(DynamicObject data) {
        // data must be non-null, since its entity type name becomes the algo key.
        this(data.getDataEntityType().getName(), data);
    }

    public LoadDynamicModel(String algoKey, DynamicObject data) {
        this.algoKey = algoKey;
        this.data = data;
    }

    @Override
    public String getString(String propertyName) {
        return (String) ObjectConverter.convert(get(propertyName), String.class, true);
    }

    @Override
    public ILocaleString getLocaleString(String propertyName) {
        return new LocaleString(getString(propertyName));
    }

    @Override
    public int getInt(String propertyName) {
        // If the converter returns null, unboxing to int throws NullPointerException; getLong and
        // getBoolean unbox the same way.
        return (Integer) ObjectConverter.convert(get(propertyName), Integer.class, false);
    }

    @Override
    public long getLong(String propertyName) {
        return (Long) ObjectConverter.convert(get(propertyName), Long.class, false);
    }

    @Override
    public boolean getBoolean(String propertyName) {
        return (Boolean) ObjectConverter.convert(get(propertyName), Boolean.class, false);
    }

    @Override
    public BigDecimal getBigDecimal(String propertyName) {
        return (BigDecimal) ObjectConverter.convert(get(propertyName), BigDecimal.class, false);
    }

    @Override
    public Date getDate(String propertyName) {
        return (Date) ObjectConverter.convert(get(propertyName), Date.class, false);
    }

    @Override
    public DynamicObject getDynamicObject(String propertyName) {
        return (DynamicObject) ObjectConverter.convert(get(propertyName), DynamicObject.class, false);
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        return (DynamicObjectCollection) ObjectConverter.convert(get(propertyName), DynamicObjectCollection.class, false);
    }

    @Override
    public Object get(String propertyName) {
        return DynUtils.getProperty(getAlgoKey(), getData(), propertyName, null);
    }

    @Override
    public boolean containsProperty(String propertyName) {
        // Asks the DynamicObject directly, without DynUtils or the algo key.
        return getData().containsProperty(propertyName);
    }

    @Override
    public void set(String propertyName, Object value) {
        DynUtils.setProperty(getAlgoKey(), getData(), propertyName, value);
    }

    @Override
    public long getBaseDataId(String propertyName) {
        // Reads the field directly rather than through getData().
        return DynUtils.getBaseId(getAlgoKey(), data, propertyName);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    @Override
    public DynamicObject getData() {
        return data;
    }

    @Override
    public void setData(DynamicObject data) {
        this.data = data;
    }

    @Override
    public IDynamicObjectModel copy(boolean isOrmCopy) {
        try {
            // The clone is shallow and succeeds because the interface extends Cloneable; the
            // shared DynamicObject is replaced on the next line, so the copy does not write into
            // the original.
            IDynamicObjectModel copy = (IDynamicObjectModel) clone();
            copy.setData(AdjustOperationUtils.copyDynamicObject(getData(), isOrmCopy));
            return copy;
        } catch (Throwable t) {
            // Any Throwable, including one from copying the DynamicObject, ends in a null result.
            return null;
        }
    }
}
