/*
 * Keeps values in a memory cache local to this node, one per account, obtained from CacheFactory
 * with a timeout and item cap set once in the static block. get returns null when the value is
 * missing or is not of the requested type.
 */
package kd.fi.bcm.common.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;

/**
 * 本节点内存缓存：只在当前节点有效，不与其他节点同步
 */
public class LocalCacheHelper {

    private static final CacheConfigInfo CONFIG = new CacheConfigInfo();

    static {
        // The timeout comes from the system property bcm_local_cache_time when it is set,
        // otherwise 30 * 60 = 1800. The cache holds at most 2000 items.
        CONFIG.setTimeout(Integer.getInteger("bcm_local_cache_time", 30 * 60));
        CONFIG.setMaxItemSize(2000);
    }

    private LocalCacheHelper() {
    }

    private static LocalMemoryCache getCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm_$localCache", CONFIG);
    }

    public static void put(String key, Object value) {
        getCache().put(key, value);
    }

    /**
     * 取缓存值；没有或类型不符时为 null
     */
    public static <T> T get(String key, Class<T> type) {
        Object value = getCache().get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static void clear() {
        getCache().clear();
    }
}
