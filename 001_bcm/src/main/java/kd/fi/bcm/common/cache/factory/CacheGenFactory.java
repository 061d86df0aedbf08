/*
 * Hands out one shared instance of each of five caches: a dimension member tree cache and four
 * region caches that differ in type, lifetime and item limit. Each region cache reads its lifetime
 * in seconds from a system property and falls back to a built-in default when the property is
 * unset or not an integer.
 */
package kd.fi.bcm.common.cache.factory;

import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.cache.localcache.DimMemberLocalCache;
import kd.fi.bcm.common.cache.localcache.RegionLocalCache;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * 各类缓存的单例
 */
public class CacheGenFactory {

    private CacheGenFactory() {
    }

    /**
     * The JVM initialises this holder on the first getter call, so all five caches are built
     * together at that point, once, under class-initialisation locking.
     */
    private static final class Holder {
        static final ICache DIM_MEMBER = new DimMemberLocalCache();
        /**
         * The default is 360*60 = 21600 seconds (six hours). The other defaults are 600 s for
         * temporary, 3600 s for template model and 1800 s for business status.
         */
        static final ICache COMMON = new RegionLocalCache(CacheTypeEnum.CommonCache, Integer.getInteger("bcm_common_cache_time", 360 * 60), 5000);
        static final ICache TEMPORARY = new RegionLocalCache(CacheTypeEnum.TemporaryCache, Integer.getInteger("bcm_temporary_cache_time", 10 * 60), 5000);
        static final ICache TEMPLATE_MODEL = new RegionLocalCache(CacheTypeEnum.TemplateModelReadCache, Integer.getInteger("bcm_template_cache_time", 60 * 60), 500);
        static final ICache BIZ_STATUS = new RegionLocalCache(CacheTypeEnum.BizStatusCache, Integer.getInteger("bcm_bizstatus_cache_time", 30 * 60), 2000);
    }

    /**
     * 维度成员树缓存
     */
    public static ICache getDimMemberCacheCache() {
        return Holder.DIM_MEMBER;
    }

    public static ICache getCommonCache() {
        return Holder.COMMON;
    }

    /**
     * 临时缓存：存活时间短，按线程前缀区分
     */
    public static ICache getTemporaryCache() {
        return Holder.TEMPORARY;
    }

    public static ICache getTemplateModelReadCache() {
        return Holder.TEMPLATE_MODEL;
    }

    public static ICache getBizStatusCache() {
        return Holder.BIZ_STATUS;
    }
}
