/*
 * Picks a TraceLog implementation by type name and routes calls to it. "redis" and any unknown
 * name map to the Redis-backed log, and "adjustrecompute" maps to the adjustment-dimension log. It
 * also opens the form that shows the current thread's Redis log, and builds comma-joined dimension
 * keys.
 */
package kd.fi.bcm.business.adjust.trace;

import java.util.Collection;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.bcm.business.adjust.trace.impl.AdjustDimOperationTraceLogImpl;
import kd.fi.bcm.business.adjust.trace.impl.RedisTraceLogImpl;

/**
 * 负责管理link日志搜集内容写入机制，采用工厂模式进行统一的设计
 */
public class TraceLogUtil {

    /**
     * 得到日志实例
     *
     * @param logType 日志类型："redis"、"adjustrecompute"，其他类型返回redis实现
     * @return {@link TraceLog }
     */
    public static TraceLog getLogInstance(String logType) {
        // A null logType throws NullPointerException, because a switch on a String dereferences
        // it.
        switch (logType) {
            case "redis":
                return RedisTraceLogImpl.get();
            case "adjustrecompute":
                return AdjustDimOperationTraceLogImpl.get();
            default:
                return RedisTraceLogImpl.get();
        }
    }

    public static <T> T queryLogDetail(String logType, String logId) {
        // For "adjustrecompute" this returns null, because that implementation keeps the interface
        // default for queryLogDetail.
        return getLogInstance(logType).queryLogDetail(logId);
    }

    public static void set(TraceLog log) {
        // Only the two known implementations are stored into their thread-locals. Any other
        // TraceLog is silently ignored.
        if (log instanceof RedisTraceLogImpl) {
            RedisTraceLogImpl.set((RedisTraceLogImpl) log);
        } else if (log instanceof AdjustDimOperationTraceLogImpl) {
            AdjustDimOperationTraceLogImpl.set((AdjustDimOperationTraceLogImpl) log);
        }
    }

    /**
     * 从redis展示调整重算日志详情
     */
    public static void showRedisLogDetail(IFormView view) {
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_investracemsg");
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        //	设置traceId
        formparam.setCustomParam("traceid", getLogInstance("redis").getTraceId());
        formparam.setCustomParam("logType", getLogInstance("redis").getLogType());
        view.showForm(formparam);
    }

    /**
     * 组装维度汇总的key
     */
    public static String packDimIndexKey(Collection<String> dimensionNumSet) {
        // The order of the joined key follows the collection's iteration order. For example, ["a",
        // "b"] gives "a,b", and an empty collection gives "".
        return String.join(",", dimensionNumSet.toArray(new String[0]));
    }
}
