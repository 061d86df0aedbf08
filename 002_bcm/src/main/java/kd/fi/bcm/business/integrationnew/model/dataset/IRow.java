package kd.fi.bcm.business.integrationnew.model.dataset;

/**
 * A row of source data: values by name.
 */
public interface IRow {

    /**
     * Source dimensions are read under their mapped key (MappedDimItem.getMappedKey).
     */
    Object get(String key);
}
