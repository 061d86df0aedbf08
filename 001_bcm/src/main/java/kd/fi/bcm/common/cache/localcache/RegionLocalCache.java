/*
 * Wraps a platform local memory cache that is created per account and named after the cache type,
 * with a timeout and item limit fixed at construction.
 */
package kd.fi.bcm.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * 按缓存类型划分区域的本地缓存（公共、临时、模板模型只读、业务状态缓存）
 */
public class RegionLocalCache extends AbstractLocalCache {

    private final CacheTypeEnum cacheType;

    public RegionLocalCache(CacheTypeEnum cacheType, int timeoutSeconds, int maxItemSize) {
        // The name uses the constant's name(), so CommonCache gives "bcm_$CommonCache", scoped by
        // the current account id.
        super(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(),
                "bcm_$" + cacheType.name(), config(timeoutSeconds, maxItemSize)));
        this.cacheType = cacheType;
    }

    /**
     * This helper is static because it runs inside the super() argument, before any instance
     * method may be called.
     */
    private static CacheConfigInfo config(int timeoutSeconds, int maxItemSize) {
        CacheConfigInfo config = new CacheConfigInfo();
        config.setTimeout(timeoutSeconds);
        config.setMaxItemSize(maxItemSize);
        return config;
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return cacheType;
    }
}
