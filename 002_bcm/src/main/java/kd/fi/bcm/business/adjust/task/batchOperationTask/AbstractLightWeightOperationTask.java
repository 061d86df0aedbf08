/*
 * Setters fill the task's context, ids, operation type, parameters and record, and subclasses read
 * them back through the getters. The add methods write successes, warnings and errors onto
 * whichever record is current. The id distributor is sized from the id list on its first use, so
 * ids should be set before that.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Base of the batch tasks that do their own loading and checking in doJob: it only holds the
 * task's context, ids, parameters and record.
 */
abstract class AbstractLightWeightOperationTask implements IBatchOperationTask {

    /**
     * Built on the first getIdDistributor call and then kept, so later changes to the ids do not
     * resize it.
     */
    private GlobalIdDistributer idDistributor;

    /**
     * A fresh empty record lets the add methods work before setLog runs; setLog swaps it, and
     * anything counted earlier stays on the replaced record.
     */
    private AdjRecordLog log = new AdjRecordLog();

    private AdjustOperationContext _ctx;

    private AdjustOperTypeEnum operTypeEnum;

    private Map<String, Object> userDefineParam;

    private List<Long> pkIds;

    void addErrorOper(String msg) {
        getRecordLog().addErrorMsg(msg);
    }

    protected void addWarnOper(String msg) {
        getRecordLog().addWarningMsg(msg);
    }

    protected void addSuccessCount() {
        getRecordLog().addSuccessCount();
    }

    public List<Long> getPkIds() {
        return pkIds;
    }

    @Override
    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    public AdjRecordLog getRecordLog() {
        return log;
    }

    @Override
    public void setLog(AdjRecordLog log) {
        this.log = log;
    }

    public AdjustOperationContext _ctx() {
        return _ctx;
    }

    @Override
    public void set_ctx(AdjustOperationContext _ctx) {
        this._ctx = _ctx;
    }

    @Override
    public void setUserDefineParam(Map<String, Object> userDefineParam) {
        this.userDefineParam = userDefineParam;
    }

    @Override
    public void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    /**
     * Ids for new records, fetched in batches sized to the task (at least 20).
     */
    public GlobalIdDistributer getIdDistributor() {
        if (idDistributor == null) {
            // Batch size is the id count but at least 20: 50 ids give 50, while 3 ids or none give
            // 20.
            idDistributor = new GlobalIdDistributer(Math.max(getPkIds() == null ? 0 : getPkIds().size(), 20), 1);
        }
        return idDistributor;
    }
}
