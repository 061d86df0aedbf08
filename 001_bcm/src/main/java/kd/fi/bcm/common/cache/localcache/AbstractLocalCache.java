/*
 * Two-level cache over a platform local memory cache: a read first checks a per-thread,
 * access-ordered map of up to 50 entries, then the shared local cache, and only then calls the
 * caller's loader. Whether a cached value is current is decided by comparing the key's local
 * timestamp with a timestamp kept in the application cache through SyncCacheUtil. Invalidations
 * move the application timestamp forward; loads and puts move the local one. Every key written
 * through this class is also recorded in a lock-guarded set, which prefix invalidation and isExist
 * consult.
 */
package kd.fi.bcm.common.cache.localcache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 本地缓存基类
 *
 */
public abstract class AbstractLocalCache implements ICache {

    //本地内存缓存
    private final LocalMemoryCache cache;
    /**
     * Keys this instance has stored. It is a plain HashSet, so changes to it go through
     * lockOperation.
     */
    private Set<String> cacheKey = new HashSet<>(16);
    private ReentrantLock lock = new ReentrantLock();
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractLocalCache.class);

    protected AbstractLocalCache(LocalMemoryCache cache) {
        this.cache = cache;
    }

    @Override
    public <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        // A hit in the per-thread map is returned with no staleness check, so a value read once
        // stays in use for that thread until it is evicted or invalidated there.
        LRU lrucache = getLocalLRUCache();
        if (lrucache.containsKey(key)) {
            return (T) lrucache.get(key);
        }
        T value = (T) cache.get(key);
        // Reload when the value is absent or when the local timestamp is older than the
        // application one; for example, local 1000 and application 2000 forces a reload.
        if (value == null || checkNotLatest(key)) {
            value = reload(key, value, loader);
        }
        lockOperation(() -> cacheKey.add(key));
        lrucache.put(key, value);
        return value;
    }

    public <T> T reload(String key, T value, GlobalCacheServiceHelper.ILoader<T> loader) {
        log.startWatch();
        value = loader.load();
        cache.put(key, value);
        SyncCacheUtil.updateLocalCacheTime(cache, key);
        log.infoEnd(String.format("load key:%s data", key));
        return value;
    }

    public boolean checkNotLatest(String key) {
        // Both lookups default to 0, so a key that was never stamped on either side counts as
        // current.
        return SyncCacheUtil.getTimeFromLocalCache(cache, key) < SyncCacheUtil.getTimeFromAppCache(key);
    }

    protected boolean isExist(String key) {
        return cacheKey.contains(key) && cache.contains(key);
    }

    @Override
    public <T> T getIfPresent(String key) {
        return (T) cache.get(key);
    }

    @Override
    public void replaceCache(String key, Object v) {
        // 清空原有的数据
        cache.remove(key);
        // 放入新数据
        cache.put(key, v);
        lockOperation(() -> cacheKey.add(key));
        getLocalLRUCache().put(key, v);
        // The application time is set before the local time, so this node's local stamp is never
        // the older one and it will not reload what it just wrote, while other nodes with an older
        // local stamp will.
        SyncCacheUtil.updateAppCacheTime(key);
        SyncCacheUtil.updateLocalCacheTime(cache, key);

    }

    @Override
    public void invalidateStartsWithKey(String key) {
        lockOperation(() -> {
            List<String> removeKeys = new ArrayList<>(16);
            removeKeys.add(key);
            // The given key itself is always removed, plus every recorded key with that prefix;
            // those prefixed keys also get a new application timestamp so that copies elsewhere
            // are reloaded.
            cacheKey.forEach(k -> {
                if (k.startsWith(key)) {
                    removeKeys.add(k);
                    // 只更新应用缓存的时间戳，保证清除所有缓存时就可以知道本地缓存是旧的，需要重新加载
                    SyncCacheUtil.updateAppCacheTime(k);
                }
            });
            if (!removeKeys.isEmpty()) {
                cache.remove(removeKeys.toArray(new String[]{}));
                cacheKey.removeAll(removeKeys);
            }
        });
        // The per-thread map is pruned outside the lock because it is not the shared key set.
        getLocalLRUCache().keySet().removeIf(k -> k.startsWith(key));
    }

    @Override
    public void invalidateByKey(String key) {
        lockOperation(() -> cacheKey.remove(key));
        cache.remove(key);
        // Moving the application time forward marks any other node's copy of this key as stale.
        SyncCacheUtil.updateAppCacheTime(key);
        getLocalLRUCache().remove(key);
    }

    @Override
    public void invalidateAll() {
        // Timestamps are left untouched here.
        lockOperation(() -> cacheKey.clear());
        cache.clear();
        getLocalLRUCache().clear();
    }

    @Override
    public void put(String key, Object v) {
        // Only the local timestamp moves, so other nodes are not told to reload this key.
        cache.put(key, v);
        SyncCacheUtil.updateLocalCacheTime(cache, key);
        lockOperation(() -> cacheKey.add(key));
        getLocalLRUCache().put(key, v);
    }

    @Override
    public void invalidateByKeys(String... keys) {
        cache.remove(keys);
        lockOperation(() -> cacheKey.removeAll(Arrays.asList(keys)));
        for (String key : keys) {
            getLocalLRUCache().remove(key);
            SyncCacheUtil.updateAppCacheTime(key);
        }

    }

    /**
     * Serializes the changes made to cacheKey by all methods of this instance.
     */
    private void lockOperation(IOperation opt) {
        try {
            lock.lock();
            opt.operateEvent();
        } finally {
            lock.unlock();
        }
    }

    private LRU getLocalLRUCache() {
        // Fetched from ThreadCache under the fixed name "local-cache", so every subclass asks for
        // the same entry.
        return (LRU) ThreadCache.get("local-cache", () -> new LRU());
    }

    private static class LRU extends LinkedHashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        protected LRU() {
            // The third argument, true, orders entries by access, so the eldest entry is the one
            // least recently read or written.
            super(16, 0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            // Caps the map at 50 entries: putting a 51st removes the least recently used one.
            return size() > 50;
        }
    }

    private interface IOperation {
        void operateEvent();
    }
}
