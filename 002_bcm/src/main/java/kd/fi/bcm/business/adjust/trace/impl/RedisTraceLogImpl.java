/*
 * Gathers debug tags for the current thread into a RedisTraceLogInfo and writes them to the app
 * cache, gzip-compressed, under a key built from the trace id. Tags are recorded by default only
 * when WatchLoggerUtil.isDebug() returns true. close publishes and then removes the thread-local.
 * queryLogDetail reads a stored entry and deletes it after reading, so it can be read only once.
 */
package kd.fi.bcm.business.adjust.trace.impl;

import kd.bos.cache.CacheLoader;
import kd.bos.context.RequestContext;
import kd.bos.util.ThreadLocals;
import kd.fi.bcm.business.adjust.trace.TraceLog;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 只负责攒数据处理
 */
public class RedisTraceLogImpl implements TraceLog {

    private static final ThreadLocal<RedisTraceLogImpl> tl = ThreadLocals.create(RedisTraceLogImpl::new);
    private final String traceId;
    private volatile RedisTraceLogInfo redisTraceLog = RedisTraceLogInfo.getInstance();

    public static RedisTraceLogImpl get() {
        return tl.get();
    }

    private RedisTraceLogImpl() {
        // The trace id is captured once, when the instance is created, from the request context,
        // which is created if it does not exist.
        this.traceId = RequestContext.getOrCreate().getTraceId();
    }

    @Override
    public <T> void addTag(String key, CacheLoader<T> loader) {
        // The flag comes from WatchLoggerUtil.isDebug(), so when it returns false the loader is
        // never called and no tag is kept.
        addTag(key, loader, WatchLoggerUtil.isDebug());
    }

    public static void set(RedisTraceLogImpl traceLog) {
        tl.set(traceLog);
    }

    @Override
    public <T> void addTag(String key, CacheLoader<T> loader, boolean isPutCache) {
        if (isPutCache) {
            put(key, loader.load());
        }
    }

    private <T> void put(String key, T value) {
        redisTraceLog.addTag(key, value);
    }

    @Override
    public <T> T queryLogDetail(String traceId) {
        String redisCacheKey = "RedisTraceLogImpl_" + traceId;
        T value = (T) AppCacheServiceHelper.get(redisCacheKey);
        // The entry is removed only if it was found, which makes a second query for the same id
        // return null.
        if (value != null) {
            AppCacheServiceHelper.remove(redisCacheKey);
        }
        return value;
    }

    @Override
    public void publish() {
        if (StringUtils.isNotEmpty(getTraceId()) && !redisTraceLog.isEmpty()) {
            // The timeout argument is 3600. The stored value is the compressed JSON form of the
            // collected tags. The tags are not cleared here, so a later publish writes them again
            // together with any new ones.
            AppCacheServiceHelper.put("RedisTraceLogImpl_" + getTraceId(), ObjectSerialUtil.compress4GZip(redisTraceLog.toString()), 3600);
        }
    }

    @Override
    public String getLogType() {
        return "redis";
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public void close() {
        // Publishing before removing the thread-local means tags collected on this thread are
        // saved when it is used in try-with-resources.
        publish();
        tl.remove();
    }
}
