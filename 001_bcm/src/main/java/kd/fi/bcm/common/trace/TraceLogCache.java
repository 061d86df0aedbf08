/*
 * Keeps string trace entries in a map held in ThreadCache under KEY; OlapComTraceUtil reads them
 * when tagging commands and logs.
 */
package kd.fi.bcm.common.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;

/**
 * 当前线程（一次请求）的追踪信息，如正在执行的业务规则（ruleid）；随 OLAP 命令与操作日志记下
 */
public class TraceLogCache {

    private static final String KEY = "bcm_tracelogcache";

    private TraceLogCache() {
    }

    /**
     * The LinkedHashMap is created on first access, so put, remove and getAll never meet a missing
     * map and keep insertion order.
     */
    private static Map<String, String> values() {
        return ThreadCache.get(KEY, LinkedHashMap::new);
    }

    public static void put(String key, String value) {
        values().put(key, value);
    }

    public static void remove(String key) {
        values().remove(key);
    }

    /**
     * 全部追踪信息（副本）
     */
    public static Map<String, String> getAll() {
        return new LinkedHashMap<>(values());
    }
}
