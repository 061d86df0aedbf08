package kd.fi.bcm.business.adjust.operation;

import java.util.Map;

/**
 * The work of an adjustment operation handed to AdjustOperationThreadHelper to run off the
 * calling thread.
 */
public interface OperationRunable {

    /**
     * The number of entries the work covers, recorded on the log before it starts.
     */
    int getCount();

    /**
     * Does the work, writing its counts and messages to the given log.
     */
    void run(Map<String, Object> params, AdjRecordLog log);
}
