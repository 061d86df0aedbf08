package kd.fi.bcm.business.invest.elimination.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A model filled from a loaded data object.
 */
public interface ITransfer {

    /**
     * Fills this model's fields from dyna, a data object already loaded.
     */
    void trans2Model(DynamicObject dyna);
}
