/*
 * Lets code written against IDynamicObjectModel read one flat dataset row. Each typed getter
 * resolves the property name to a column index through the thread cache, then reads that column
 * from the stored row. Reference getters return shared empty objects and set ignores writes, so
 * the model is read-only.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bcm.common.cache.BcmThreadCache;

public class DataSetDynamicModel implements IDynamicObjectModel<AbstractRow> {


    /**
     * These static instances are handed out to every caller, so changing one changes what every
     * other caller receives.
     */
    private static final DynamicObject EMPTY_DYNAMICOBJECT = new DynamicObject();
    private static final DynamicObjectCollection EMPTY_DYNAMICOBJECTCOLLECTION = new DynamicObjectCollection();

    private RowMeta rowMeta;
    private AbstractRow row;

    public DataSetDynamicModel(Row row) {
        // The row must be an AbstractRow, or the cast throws ClassCastException; the persisted
        // form is kept, and the meta is taken from the row passed in.
        this.row = ((AbstractRow) row).persist();
        this.rowMeta = ((AbstractRow) row).getRowMeta();
    }

    @Override
    public String getString(String propertyName) {
        return getData().getString(getFieldIndex(propertyName));
    }

    @Override
    public ILocaleString getLocaleString(String propertyName) {
        return new LocaleString(getString(propertyName));
    }

    @Override
    public int getInt(String propertyName) {
        return getData().getInteger(getFieldIndex(propertyName));
    }

    @Override
    public long getLong(String propertyName) {
        return getData().getLong(getFieldIndex(propertyName));
    }

    @Override
    public boolean getBoolean(String propertyName) {
        return getData().getBoolean(getFieldIndex(propertyName));
    }

    @Override
    public BigDecimal getBigDecimal(String propertyName) {
        return getData().getBigDecimal(getFieldIndex(propertyName));
    }

    @Override
    public Date getDate(String propertyName) {
        return getData().getDate(getFieldIndex(propertyName));
    }

    @Override
    public DynamicObject getDynamicObject(String propertyName) {
        // Returns the same empty object whatever the name, so callers cannot tell an absent
        // reference from an empty one.
        return EMPTY_DYNAMICOBJECT;
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        return EMPTY_DYNAMICOBJECTCOLLECTION;
    }

    @Override
    public Object get(String propertyName) {
        return getData().get(getFieldIndex(propertyName));
    }

    @Override
    public boolean containsProperty(String propertyName) {
        // A name missing from the row meta gives index -1.
        return getFieldIndex(propertyName) != -1;
    }

    /**
     * Writes are discarded without error.
     */
    @Override
    public void set(String propertyName, Object value) {
    }

    @Override
    public long getBaseDataId(String propertyName) {
        // The column itself holds the id, so the id is read as a plain long.
        return getLong(propertyName);
    }

    @Override
    public AbstractRow getData() {
        return row;
    }

    @Override
    public void setData(AbstractRow data) {
        // The meta is rebuilt from the new row so later index lookups match its columns; unlike
        // the constructor, this does not call persist.
        this.row = data;
        this.rowMeta = row.getRowMeta();
    }

    public int getFieldIndex(String propertyName) {
        // The cache key joins a fixed tag, the row meta and the name, so rows that share a meta
        // can reuse the index; otherwise the meta's own lookup supplies it.
        return BcmThreadCache.get("getFieldIndex", getRowMeta(), propertyName, () -> getRowMeta().getFieldIndex(propertyName));
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
