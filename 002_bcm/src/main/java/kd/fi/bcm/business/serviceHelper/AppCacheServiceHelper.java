/*
 * Wraps the platform application cache region "_bcm." with static get, put, remove and clear
 * helpers. On top of these it builds keyed caches for template dispense maps and for the set of
 * measure fields of a model. Keys are formed by appending the model number to a prefix from
 * CacheKeyConstant. Measure sets are held both in this cache and in a common cache, so
 * clearMeasureCache removes the key from both layers.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 本地缓存帮助类
 */
public class AppCacheServiceHelper {

    public static final String APP_BCM = "_bcm.";

    private static IAppCache getAppCache() {
        return AppCache.get(APP_BCM);
    }


    public static void put(String key, Object value) {
        getAppCache().put(key, value);
    }

    public static void put(String key, Object value, int timeout) {
        getAppCache().put(key, value, timeout);
    }

    public static String getString(String key) {
        return getAppCache().get(key, String.class);
    }

    public static Object get(String key) {
        return getAppCache().get(key, Object.class);
    }

    public static <T> T get(String key, Class<T> clazz) {
        return getAppCache().get(key, clazz);
    }

    public static void remove(String key) {
        getAppCache().remove(key);
    }

    public static void clear() {
        getAppCache().clear();
    }

    public static void removeTemplateDispenseCache(String modelNum) {

        boolean isTrue = true;
        // The ThreadCache flag limits invalidation to once per model per thread, so repeated calls
        // within one thread do not publish repeated messages.
        if (ThreadCache.exists("haveDeleteTmplDispenseCache" + modelNum)) {
            return;
        }

        // Both the whole and the partial dispense maps are removed locally, and the published
        // message tells other consumers to invalidate theirs.
        getAppCache().remove(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG + modelNum);
        getAppCache().remove(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG_PART + modelNum);
        MQMessagePublisherServiceHelper.publishInvalidateTemplateDispense(modelNum);
        ThreadCache.put("haveDeleteTmplDispenseCache" + modelNum, isTrue);
    }

    public static String getTemplateDispenseCache(String modelNum) {
        return get(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG + modelNum, String.class);
    }

    public static void cacheTemplateDispenseCache(String modelNum, String cacheItem) {
        put(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG + modelNum, cacheItem);
    }

    public static String getTemplateDispenseCacheByPart(String modelNum) {
        return get(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG_PART + modelNum, String.class);
    }

    public static void cacheTemplateDispenseCacheByPart(String modelNum, String cacheItem) {
        put(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG_PART + modelNum, cacheItem);
    }

    //获取OLAP所有的度量字段名称 + bcm侧配置
    public static Set<String> getCacheMeasures(String modelNum){
        String cacheKey = CacheKeyConstant.KEY_MODEL_MEASURE_CACH + modelNum;
        // The common cache loader falls back to this application cache. An empty or missing set
        // there counts as a miss and triggers a fresh load from OLAP.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(cacheKey, () -> {
            Set<String> measures = get(cacheKey, Set.class);
            if (CollectionUtils.isEmpty(measures)) {
                measures = OlapServiceHelper.getCubeMeasures(modelNum);
                DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "issourcemeasure,islockmeasure", QFilter.of("number = ?", modelNum).toArray());
                // The source and lock measure columns are dropped unless the model's
                // issourcemeasure or islockmeasure flag, respectively, is set.
                if (measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField()) && !model.getBoolean("issourcemeasure")) {
                    measures.remove(FacTabFieldDefEnum.FIELD_SOURCE.getField());
                }
                if (measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField()) && !model.getBoolean("islockmeasure")) {
                    measures.remove(FacTabFieldDefEnum.FIELD_LOCK.getField());
                }
                // Only freshly loaded sets are written back to the application cache.
                put(cacheKey, measures);
            }
            return measures;
        });
    }

    public static void clearMeasureCache(String modelNum){
        String cacheKey = CacheKeyConstant.KEY_MODEL_MEASURE_CACH + modelNum;
        AppCacheServiceHelper.remove(cacheKey);
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(cacheKey);
    }

    public final static class CacheKeyConstant {

        public final static String KEY_TMPL_DISPENSE_MAP_ORG = "tmpl_map_org_4dispense";


        public final static String KEY_TMPL_DISPENSE_MAP_ORG_PART = "tmpl_map_org_4dispense_part_";

        public final static String KEY_TMPL_DISPENSE_LACAL_CACH = "template_dis_cache_";

        //模型对应的度量字段缓存
        public final static String KEY_MODEL_MEASURE_CACH = "model_measure_";
    }
}
