// Stand-in for the host platform's cache factory: local memory regions by account and name, a
// shared cache by region and the temporary file store, all in this JVM. clearAll empties them (a
// fresh start of the host).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> shared = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo config) {
        return locals.computeIfAbsent(accountId + "/" + region, k -> new LocalMemoryCache(region, config));
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return shared.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** Empties every cache region, as a restart of the host would. */
    public static void clearAll() {
        COMMON.locals.values().forEach(LocalMemoryCache::clear);
        COMMON.shared.clear();
        kd.bos.entity.cache.AppCache.clearAll();
    }
}
