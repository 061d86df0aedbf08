package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;

/**
 * The record of one adjustment operation run: how many entries it covers, how many succeeded,
 * its status and the error and warning messages gathered on the way. Operations, validators and
 * tasks running on several threads may write to one record, so every member is thread safe.
 */
public class AdjRecordLog {

    /**
     * Atomic so tasks on several threads can count successes without a lock.
     */
    private final AtomicInteger successConut = new AtomicInteger(0);
    /**
     * Count and status are only set, never incremented, so volatile is enough for other threads to
     * see the latest value.
     */
    private volatile int count;
    private volatile int status = AdjustOperationStatusEnum.STARTSTATUS.getStatus();
    private volatile AdjustOperTypeEnum operType;

    /**
     * Synchronized lists accept concurrent adds. Reading them must copy under the list's own lock,
     * as the getters do.
     */
    private final List<String> errorMsgs = Collections.synchronizedList(new ArrayList<>(16));
    private final List<String> warningMsgs = Collections.synchronizedList(new ArrayList<>(16));

    public AdjRecordLog() {
    }

    /**
     * @param params the parameters of the run; the record does not keep them
     */
    public AdjRecordLog(AdjustOperTypeEnum operType, Map<String, Object> params, int count) {
        this.operType = operType;
        this.count = count;
    }

    /**
     * Returns the live counter. Changes made through it affect what finish decides.
     */
    public AtomicInteger getSuccessConut() {
        return successConut;
    }

    public void setSuccessConut(int successConut) {
        this.successConut.set(successConut);
    }

    public void addSuccessCount() {
        successConut.incrementAndGet();
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void addErrorMsg(String msg) {
        errorMsgs.add(msg);
    }

    /**
     * A message about one adjustment (pkId), recorded with the others.
     */
    public void addErrorMsg(long pkId, String msg) {
        addErrorMsg(msg);
    }

    public void addWarningMsg(String msg) {
        warningMsgs.add(msg);
    }

    /**
     * A message about one adjustment (pkId), recorded with the others.
     */
    public void addWarningMsg(long pkId, String msg) {
        addWarningMsg(msg);
    }

    public List<String> getErrorMsgs() {
        // Iterating a synchronized list needs its lock. The copy lets callers iterate without
        // holding it.
        synchronized (errorMsgs) {
            return new ArrayList<>(errorMsgs);
        }
    }

    public List<String> getWarningMsgs() {
        synchronized (warningMsgs) {
            return new ArrayList<>(warningMsgs);
        }
    }

    public boolean hasError() {
        return !errorMsgs.isEmpty();
    }

    /**
     * Closes the record: successful when nothing failed, failed when nothing succeeded, otherwise
     * completed with errors.
     */
    public void finish() {
        // Warnings never affect the status. A run with no entries and no errors is successful.
        if (!hasError()) {
            status = AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus();
        } else if (successConut.get() <= 0) {
            status = AdjustOperationStatusEnum.ERRORSTATUS.getStatus();
        } else {
            status = AdjustOperationStatusEnum.COMPLETEDSTATUS.getStatus();
        }
    }

    @Override
    public String toString() {
        // Uses copies of both message lists, so it can run while other threads are still adding
        // messages.
        return String.format("AdjRecordLog[%s count=%d success=%d status=%d errors=%s warnings=%s]",
                operType, count, successConut.get(), status, getErrorMsgs(), getWarningMsgs());
    }
}
