/*
 * Wraps the ICache instances from CacheGenFactory (common, temporary, template-model read,
 * dimension-member and business-status) behind static get, load, replace and invalidate calls.
 * Temporary-cache keys are lowercased with Locale.ENGLISH and, for most calls, prefixed with a
 * per-thread id so that threads sharing the cache do not collide. Dimension keys take the form
 * model|entity. Invalidating a broadcast entity keeps the entry, updates its time and schedules an
 * asynchronous reload.
 */
package kd.fi.bcm.common.cache;

import java.util.Locale;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.cache.strategy.MemberQueryStrategy;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.BroadcastMessagePublisher;
import kd.fi.bcm.common.util.BatchProcessHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

public class GlobalCacheServiceHelper {

    /**
     * Shared static logger, used by invalidateAnyCache and by the asynchronous reload task.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(GlobalCacheServiceHelper.class);

    /**
     * 如果当前线程的缓存key已经被初始化过 直接返回此key，否则生成新的key
     */
    public static String getOrCreateCacheKey(){
        // The returned id is the prefix that packKey puts in front of keys for getOrLoadNode and
        // getIfPresent, so calls made under the same ThreadCache context share one namespace.
        return (String) ThreadCache.get("cache_node_prefix", () -> DBServiceHelper.genStringId());
    }



    /**
     * 约定的缓存key规则：前缀|key
     */
    private static String packKey(String nodekey, String key) {
        // Example: nodekey "p9" and key "rpt01" give "p9|rpt01".
        return nodekey + "|" + key;
    }


    /**
     * Supplies the value that ICache.getOrLoad stores under a key.
     */
    public interface ILoader<T> {
        T load();
    }


    /**
     * 公共缓存
     */
    public static <T> T getOrLoadFromCommonCache(String key, ILoader<T> iLoader) {
        ICache commonCache = CacheGenFactory.getCommonCache();
        return commonCache.getOrLoad(key, iLoader);

    }

    /**
     * 临时缓存，key按当前线程的缓存前缀拼接
     */
    public static <T> T getOrLoadNode(String key, ILoader<T> iLoader) {
        // Example: key "Rpt01" with prefix "p9" becomes "p9|rpt01". Lowercasing with
        // Locale.ENGLISH makes "Rpt01" and "rpt01" one entry whatever the default locale is.
        return CacheGenFactory.getTemporaryCache()
                .getOrLoad(packKey(getOrCreateCacheKey(), key.toLowerCase(Locale.ENGLISH)), iLoader);
    }

    /**
     * 临时缓存，直接使用指定的key，不拼接线程前缀
     */
    public static <T> T getOrLoadNodeFixKey(String key, ILoader<T> iLoader) {
        // Without the prefix the entry is shared across threads, but it is still lowercased, so
        // invalidateCacheByKey must get the lowercase key.
        return CacheGenFactory.getTemporaryCache().getOrLoad(key.toLowerCase(Locale.ENGLISH), iLoader);
    }

    /**
     * 尝试获取 临时缓存
     */
    public static <T> T getIfPresent(String key) {
        // Builds exactly the key getOrLoadNode builds, so it only sees entries stored by this
        // thread's prefix; the result is cast to T unchecked.
        return CacheGenFactory.getTemporaryCache().getIfPresent(packKey(getOrCreateCacheKey(), key.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * Passing the value of getOrCreateCacheKey drops every entry getOrLoadNode stored for that
     * thread. The match is a plain prefix and is not lowercased.
     */
    public static void invalidateAllCurrentCache(String processId) {
        //根据前缀全部清理掉
        CacheGenFactory.getTemporaryCache().invalidateStartsWithKey(processId);
    }

    /**
     * The key is used as given, with no prefix or lowercasing, so callers must pass the full
     * stored key.
     */
    public static void invalidateCacheByKey(String key) {
        //根据key清理
        CacheGenFactory.getTemporaryCache().invalidateByKey(key);
    }


    /**
     * 返回的是不可改变的模型信息，使用模板模型只读缓存
     */
    public static <T> T getImmutableTemplateModelOn(String tplOrRptId, ILoader<T> iLoader) {
        // The id is used as the key without lowercasing; invalidateTemplateModel removes the same
        // key.
        ICache cache = CacheGenFactory.getTemplateModelReadCache();
        return cache.getOrLoad(tplOrRptId,iLoader);
    }


    public static void invalidateTemplateModel(String tplOrRptId) {
        ICache cache = CacheGenFactory.getTemplateModelReadCache();
        cache.invalidateByKey(tplOrRptId);
    }


    public static <T> T getOrLoadAboutDim(String modelNUmber, String entityName, ILoader<T> iLoader) {


        // Example: model "M1" and entity "E" give the key "M1|E".
        String cacheKey = packAboutDimCacheKey(modelNUmber, entityName);

        ICache cache = CacheGenFactory.getDimMemberCacheCache();
        return cache.getOrLoad(cacheKey,iLoader);
    }


    public static void invalidateAboutDim(String modelNUmber, String entityName) {

        String cacheKey = packAboutDimCacheKey(modelNUmber, entityName);

        // For broadcast entities the reload always targets the intercompany dimension, whichever
        // entityName was passed, and it also publishes the broadcast message.
        if (SyncCacheUtil.isBroadcastCache(entityName)) {
            //如果是广播缓存  不再删除 而是更新缓存时间
            SyncCacheUtil.updateAppCacheTime(cacheKey);
            //重新加载组织间维度缓存
            reloadDimensionCache(modelNUmber,DimEntityNumEnum.INTERCOMPANY.getNumber(),true);
        } else {
            ICache cache = CacheGenFactory.getDimMemberCacheCache();
            cache.invalidateByKey(cacheKey);

        }

    }

    public static void invalidateAllAboutDim(String modelNUmber, String entityName) {

        // Same as invalidateAboutDim except that the non-broadcast branch removes every key
        // starting with model|entity; for "M1|E" that also removes "M1|Ex".
        String cacheKey = packAboutDimCacheKey(modelNUmber, entityName);

        if (SyncCacheUtil.isBroadcastCache(entityName)) {
            //如果是广播缓存  不再删除 而是更新缓存时间
            SyncCacheUtil.updateAppCacheTime(cacheKey);
            //重新加载组织间维度缓存
            reloadDimensionCache(modelNUmber,DimEntityNumEnum.INTERCOMPANY.getNumber(),true);

        } else {
            ICache cache = CacheGenFactory.getDimMemberCacheCache();
            cache.invalidateStartsWithKey(cacheKey);
        }

    }


    /**
     * The caller supplies the whole prefix, for example a value built by packAboutDimCacheKey.
     */
    public static void invalidateAllAboutDimByFixedKey(String cacheKey) {
        CacheGenFactory.getDimMemberCacheCache().invalidateStartsWithKey(cacheKey);
    }


    /**
     * Has the same shape as packKey but takes the model number as the prefix instead of the thread
     * id.
     */
    public static String packAboutDimCacheKey(String modelNUmber, String entityName) {
        return modelNUmber + '|' + entityName;
    }


    /**
     * The final else handles TemporaryCache, BizStatusCache, null and any other value. It clears
     * the dimension, template, common and temporary caches plus LocalCacheHelper, but not the
     * business-status cache.
     */
    public static void invalidateAnyCache(CacheTypeEnum cacheTypeEnum) {
        if (CacheTypeEnum.DimMemberCache == cacheTypeEnum) {
            CacheGenFactory.getDimMemberCacheCache().invalidateAll();
            //全量清理
            log.info(String.format("GlobalCacheServiceHelper clear all cache trace id:%s" , RequestContext.get().getTraceId()));

        } else if (CacheTypeEnum.TemplateModelReadCache == cacheTypeEnum) {
            CacheGenFactory.getTemplateModelReadCache().invalidateAll();
        } else if (CacheTypeEnum.CommonCache == cacheTypeEnum) {
            CacheGenFactory.getCommonCache().invalidateAll();
        } else {
            log.info(String.format("GlobalCacheServiceHelper clear all cache other trace id:%s" , RequestContext.get().getTraceId()));
            CacheGenFactory.getDimMemberCacheCache().invalidateAll();
            CacheGenFactory.getTemplateModelReadCache().invalidateAll();
            CacheGenFactory.getCommonCache().invalidateAll();
            CacheGenFactory.getTemporaryCache().invalidateAll();
            LocalCacheHelper.clear();

        }
    }


    /**
     * Any type other than the first three, including null, writes to the temporary cache.
     */
    public static void replaceCache(CacheTypeEnum cacheTypeEnum, String key, Object newValue) {
        if (CacheTypeEnum.DimMemberCache == cacheTypeEnum) {
            CacheGenFactory.getDimMemberCacheCache().replaceCache(key, newValue);
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheTypeEnum) {
            CacheGenFactory.getTemplateModelReadCache().replaceCache(key, newValue);
        } else if (CacheTypeEnum.CommonCache == cacheTypeEnum) {
            CacheGenFactory.getCommonCache().replaceCache(key, newValue);
        } else {
            CacheGenFactory.getTemporaryCache().replaceCache(key, newValue);
        }
    }

    /**
     * Unlike replaceCache, an unknown or null type throws a RuntimeException whose message names
     * the type.
     */
    public static ICache getCache(CacheTypeEnum cacheTypeEnum) {
        if (CacheTypeEnum.DimMemberCache == cacheTypeEnum) {
            return CacheGenFactory.getDimMemberCacheCache();
        }
        if (CacheTypeEnum.TemplateModelReadCache == cacheTypeEnum) {
            return CacheGenFactory.getTemplateModelReadCache();
        }
        if (CacheTypeEnum.CommonCache == cacheTypeEnum) {
            return CacheGenFactory.getCommonCache();
        }
        if (CacheTypeEnum.TemporaryCache == cacheTypeEnum) {
            return CacheGenFactory.getTemporaryCache();
        }
        if (CacheTypeEnum.BizStatusCache == cacheTypeEnum) {
            return CacheGenFactory.getBizStatusCache();
        }
        throw new RuntimeException(String.format("not support cache type %s", cacheTypeEnum==null?"null":cacheTypeEnum.toString()));
    }


    public static ICache getCommonCache() {
        return getCache(CacheTypeEnum.CommonCache);
    }

    public static ICache getDimMemberCache() {
        return getCache(CacheTypeEnum.DimMemberCache);
    }

    public static ICache getBizStatusCache() {
        return getCache(CacheTypeEnum.BizStatusCache);
    }


    /**
     * The fixed "chkcheckcache_" prefix replaces the thread prefix, so these entries are shared
     * across threads.
     */
    public static <T> T getOrLoadChkCheckCache(String key, ILoader<T> iLoader) {
        ICache cache = CacheGenFactory.getTemporaryCache();
        return cache.getOrLoad("chkcheckcache_"+key.toLowerCase(Locale.ENGLISH), iLoader);
    }

    /**
     * 异步重新加载维度成员缓存，可选发布广播消息
     */
    public static void reloadDimensionCache(String modelNum,String dimNum,boolean publishMq){

        // The caller returns at once; the task waits 15 s (15*1000 ms) before loading.
        BatchProcessHelper.handleAsync(()->{
            try {
                log.info(String.format("reloadDimensionCache handleAsync modelNum::%s, dimNum:: %s",modelNum,dimNum));
                Thread.sleep(15*1000);
                // Maps the dimension number to its entity and loads through getOrLoadAboutDim, so
                // the entry uses the same model|entity key the invalidation methods target.
                String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
                GlobalCacheServiceHelper.getOrLoadAboutDim(modelNum,entityName,()-> {
                    return MemberQueryStrategy.getStrategy(entityName,dimNum).getAllNodes(modelNum);
                });

                // The message is published only if the load finished without an exception. Any
                // exception, including an interrupted sleep, is only logged and never reaches the
                // caller.
                if(publishMq){
                    BroadcastMessagePublisher.publishReloadDimCache(modelNum,dimNum);
                }


            } catch (Exception ex){
                log.error("reloadDimensionCache fail.msg:"+ ThrowableHelper.toString(ex));
            }
        });

    }


}
