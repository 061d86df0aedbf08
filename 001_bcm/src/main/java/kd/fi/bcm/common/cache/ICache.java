/*
 * The contract for one kind of cache, identified by getCacheType. It supports reading with or
 * without loading, putting, replacing with notice to other nodes, and invalidating by key, by
 * several keys, by key prefix or all at once.
 */
package kd.fi.bcm.common.cache;

import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * 一类缓存：按 key 取值（缺失时由加载器加载）、替换与失效
 */
public interface ICache {

    CacheTypeEnum getCacheType();

    /**
     * 取缓存值，没有（或已过时）时用 loader 加载并放入缓存
     */
    <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader);

    /**
     * 取缓存值，没有时为 null，不加载
     */
    <T> T getIfPresent(String key);

    void put(String key, Object value);

    /**
     * 以新值替换缓存值，并通知其他节点本地副本已过时
     */
    void replaceCache(String key, Object value);

    void invalidateByKey(String key);

    void invalidateByKeys(String... keys);

    /**
     * 清除以 key 开头的全部缓存
     */
    void invalidateStartsWithKey(String key);

    void invalidateAll();
}
