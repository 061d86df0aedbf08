package kd.fi.bcm.business.check;

import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * A reconciliation run: prepare the data, check and store the records, then what follows them.
 */
public interface ICheckService {

    /**
     * Runs the reconciliation of the context; check(DiffModeEnum) is the path for records already
     * made.
     */
    void execute();

    void beforeExecute();

    void afterExecute();

    /** Checks again the records given in the context ("checkRecordIds") with a difference handling. */
    void check(DiffModeEnum diffMode);
}
