/*
 * Contract for a batch adjustment task: setters supply the ids, operation context, log, user
 * parameters and operation type, and doJob runs the operation. Implementations report forced batch
 * mode unless they override isForceBatch.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public interface IBatchOperationTask {

    /**
     * 执行批量操作任务
     */
    void doJob();

    /**
     * 设置需要执行的PkId
     */
    void setPkIds(List<Long> pkIds);

    /**
     * 设置操作上下文
     */
    void set_ctx(AdjustOperationContext _ctx);

    /**
     * 设置日志记录器
     */
    void setLog(AdjRecordLog log);

    /**
     * 设置自定义参数
     */
    void setUserDefineParam(Map<String, Object> userDefineParam);

    /**
     * 设置操作枚举
     */
    void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum);

    /**
     * 是否强制批量模式
     */
    default boolean isForceBatch() {
        return true;
    }
}
