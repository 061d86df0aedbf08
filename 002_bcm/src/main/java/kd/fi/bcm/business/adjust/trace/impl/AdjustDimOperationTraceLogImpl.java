/*
 * Collects per-thread key/value tags for an adjustment dimension operation and sends them as one
 * message through MQCommonPublisher. The model, scene, year, period, dimension keys, operation
 * type and special source key are set through the setters before publish is called. Every addTag
 * call stores its loader's value in logQueueMap. publish sends these values only when the request
 * has a trace id and at least one tag was added, then clears the map. Both publish and close
 * remove the thread-local, so the next get on the same thread works with whatever the thread-local
 * then supplies.
 */
package kd.fi.bcm.business.adjust.trace.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheLoader;
import kd.bos.context.RequestContext;
import kd.bos.util.ThreadLocals;
import kd.fi.bcm.business.adjust.trace.TraceLog;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 调整维度操作日志，通过mq发布
 * 只负责攒数据处理
 */
public class AdjustDimOperationTraceLogImpl implements TraceLog {

    /**
     * The thread-local is built with a factory for the no-argument constructor, and get and set
     * read and replace the current thread's entry.
     */
    private static final ThreadLocal<AdjustDimOperationTraceLogImpl> tl = ThreadLocals.create(AdjustDimOperationTraceLogImpl::new);

    private String specialSourceKey;

    private long modelId;
    private long sceneId;
    private long yearId;
    private long periodId;
    private List<String> dimKeys;
    private AdjustOperTypeEnum operTypeEnum;
    /**
     * A ConcurrentHashMap rejects null values, which is why addTag stores null as the string
     * "null".
     */
    private final Map<String, Object> logQueueMap = new ConcurrentHashMap<>();
    
    public static AdjustDimOperationTraceLogImpl get() {
        return AdjustDimOperationTraceLogImpl.tl.get();
    }

    @Override
    public <T> void addTag(String key, CacheLoader<T> loader) {
        // The two-argument form always records the tag.
        addTag(key, loader, true);
    }
    
    public static void set(AdjustDimOperationTraceLogImpl traceLog) {
        AdjustDimOperationTraceLogImpl.tl.set(traceLog);
    }
    
    @Override
    public <T> void addTag(String key, CacheLoader<T> loader, boolean isPutCache) {
        // The loader runs only when isPutCache is true, so an expensive value is never computed
        // for a tag that is skipped.
        if (isPutCache) {
            Object val = loader.load();
            if (val == null) {
                val = "null";
            } else if (val instanceof BigDecimal){
                // Trailing zeros are removed and plain notation is forced. For example, 100.00
                // becomes 1E+2 after stripping and is stored as "100", and 1.2300 is stored as
                // "1.23".
                val = ((BigDecimal) val).stripTrailingZeros().toPlainString();
            }
            logQueueMap.put(key, val);
        }
    }

    @Override
    public void publish() {
        // Nothing is sent when the request has no trace id or no tag was added, but the
        // thread-local is still removed below.
        if (StringUtils.isNotEmpty(getTraceId()) && !logQueueMap.isEmpty()) {
            MQCommonPublisher.publishAdjustDimOperationLog(modelId, sceneId, yearId, periodId, operTypeEnum, MapInitHelper.ofMap("dimKeys", dimKeys, "logQueueMap", logQueueMap, "specialSourceKey", specialSourceKey));
            // The map is cleared after sending, so the same tags are not sent twice if this
            // instance is published again.
            logQueueMap.clear();
        }
        AdjustDimOperationTraceLogImpl.tl.remove();
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public void setDimKeys(List<String> dimKeys) {
        this.dimKeys = dimKeys;
    }

    public void setOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public void setSpecialSourceKey(String specialSourceKey) {
        this.specialSourceKey = specialSourceKey;
    }

    @Override
    public String getLogType() {
        return "adjustrecompute";
    }

    @Override
    public String getTraceId() {
        // Unlike the Redis implementation, the trace id is read from the current request context
        // on every call instead of being captured when the instance is created.
        return RequestContext.get().getTraceId();
    }

    public List<String> getDimKeys() {
        return dimKeys;
    }

    @Override
    public void close() {
        AdjustDimOperationTraceLogImpl.tl.remove();
    }
}
