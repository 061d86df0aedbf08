package kd.fi.bcm.business.check.executor;

import java.util.List;

import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * Reconciles amounts into records by the templates it is for.
 */
public interface ICheckExecutor {

    /** The records of the reported amounts of the result set. */
    List<CheckRecord> check(IMDResultSet rs);

    /** Checks the records again with the difference handling given. */
    void check(List<CheckRecord> recs, DiffModeEnum diffMode);
}
