/*
 * A task that does nothing: every setter ignores its argument, doJob has no body, and isForceBatch
 * reports true, so callers can run it like any other task without effect.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 空任务，不执行任何操作
 *
 */
class EmptyOperationTask implements IBatchOperationTask {

    @Override
    public void doJob() {
    }

    @Override
    public void setPkIds(List<Long> pkIds) {
    }

    @Override
    public void set_ctx(AdjustOperationContext _ctx) {
    }

    @Override
    public void setLog(AdjRecordLog log) {
    }

    @Override
    public void setUserDefineParam(Map<String, Object> userDefineParam) {
    }

    @Override
    public void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
    }

    @Override
    public boolean isForceBatch() {
        return true;
    }
}
