package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;

/**
 * Matches a row of source data against a mapped row, adding the values it gives to the run's
 * result.
 */
public interface IMatcher {

    /**
     * Returns nothing; whatever matches is kept in the run's result, not handed back.
     */
    void match(IRow row, MappedRow mappedRow);
}
