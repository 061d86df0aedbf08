package kd.fi.bcm.computing.bizabout.cach;

import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.script.ScriptFunction;

/**
 * 规则脚本的缓存：值存放在当前线程（一次请求）内，供脚本的 setCache/loadOrCache/getFromCache
 * 以及成员关系（children、base 等）的计算结果复用。
 */
public class ScriptCache {

    /**
     * The prefix keeps script keys apart from other entries in the same thread cache.
     * setCache("a") and getCacheOf("a") share one entry.
     */
    private static final String PREFIX = "bcm_script_cache|";

    public void setCache(String cacheKey, Object value) {
        ThreadCache.put(PREFIX + cacheKey, value);
    }

    /**
     * Returns the cached value, or calls the script function once and keeps its result.
     */
    public Object getCache(String cacheKey, ScriptFunction loader) {
        return ThreadCache.get(PREFIX + cacheKey, () -> loader.call(new Object[0]));
    }

    public Object getFromCache(String cacheKey) {
        return ThreadCache.get(PREFIX + cacheKey);
    }

    public static <T> T getCacheOf(String cacheKey, Supplier<T> loader) {
        return ThreadCache.get(PREFIX + cacheKey, loader);
    }
}
