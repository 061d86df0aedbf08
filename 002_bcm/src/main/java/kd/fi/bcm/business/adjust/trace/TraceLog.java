package kd.fi.bcm.business.adjust.trace;

import kd.bos.cache.CacheLoader;

/**
 * 日志记录
 */
public interface TraceLog extends AutoCloseable {

    /**
     * 关闭
     */
    void close();

    /**
     * 追踪id
     *
     * @return {@link String }
     */
    String getTraceId();

    /**
     * 加标签
     *
     * @param key    关键
     * @param loader 装载机
     */
    <T> void addTag(String key, CacheLoader<T> loader);

    /**
     * 加标签
     *
     * @param key      关键
     * @param loader   装载机
     * @param isPutCache 是否提交日志
     */
    <T> void addTag(String key, CacheLoader<T> loader, boolean isPutCache);

    /**
     * 查询日志详细信息
     *
     * @param logId  需要查询详细数据的日志id
     * @return {@link T}
     */
    default <T> T queryLogDetail(String logId) {
        // Implementations without detail lookup return null.
        return null;
    }

    /**
     * 获取日志类型
     *
     * @return {@link String }
     */
    String getLogType();

    /**
     * 公布
     */
    void publish();
}
