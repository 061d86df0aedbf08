/*
 * Member cache that adds per-key locking to the base class, so a key not yet present is loaded by
 * one thread while other threads wait on the same lock and then find the loaded value. For
 * intercompany keys that already hold a stale value, the old value is returned at once and the
 * refresh runs in the background under the same key lock.
 */
package kd.fi.bcm.common.cache.localcache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.BatchProcessHelper;

/**
 * 成员缓存
 *
 */
public class DimMemberLocalCache extends AbstractLocalCache {

    private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();
    /**
     * One lock per key, created on first need and kept in the map.
     */
    private final ConcurrentHashMap<String, ReentrantLock> entrantLocks = new ConcurrentHashMap<>(16);

    static {
        // The timeout is 21600 (360 * 60) unless the system property dim_local_cache_time is set.
        cacheConfig.setTimeout(Integer.getInteger("dim_local_cache_time", 360 * 60));
        cacheConfig.setMaxItemSize(500);
    }

    private DimMemberLocalCache(LocalMemoryCache cache) {
        super(cache);
    }

    public DimMemberLocalCache() {
        this(CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm_$dimMemberCache", cacheConfig));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.DimMemberCache;
    }

    @Override
    public <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        // Keys already present skip the lock; new keys take it so that concurrent first loads do
        // not each call the loader.
        if (isExist(key)) {
            return super.getOrLoad(key, loader);
        }
        try {
            entrantLocks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
            return super.getOrLoad(key, loader);
        } finally {
            entrantLocks.get(key).unlock();
        }
    }

    @Override
    public <T> T reload(String key, T value, GlobalCacheServiceHelper.ILoader<T> loader) {
        // 仅对公司内部交互成员异步刷新缓存，其余维度通过同步获取锁加载
        if (key.endsWith(DimEntityNumEnum.INTERCOMPANY.getEntityNum()) && value != null
                && checkNotLatest(key)) {
            // 开启异步加载
            BatchProcessHelper.handleAsync(() -> {
                try {
                    entrantLocks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
                    // Rechecked under the lock, so when several stale reads queue refreshes, only
                    // the first one runs the loader. This task runs on another thread and so waits
                    // until a getOrLoad call holding this key's lock returns.
                    if (checkNotLatest(key)) {
                        super.reload(key, value, loader);
                    }
                } finally {
                    entrantLocks.get(key).unlock();
                }
            });
            return value;
        } else {
            try {
                // The lock is reentrant, so a thread already holding it from getOrLoad takes it
                // again here without blocking. A null value always takes this path, even for
                // intercompany keys.
                entrantLocks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
                return super.reload(key, value, loader);
            } finally {
                entrantLocks.get(key).unlock();
            }
        }
    }

}
