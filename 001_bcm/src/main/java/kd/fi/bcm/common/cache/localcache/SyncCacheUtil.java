/*
 * Keeps per-key update timestamps in two places: an application cache under APP_BCM_TIME, keyed by
 * key plus TIME_KEY, and a HashMap stored inside each local cache under TIME_KEY. A key's local
 * copy counts as stale when its local time is below its application time, so writers stamp the
 * application side to signal other nodes and loaders stamp the local side. It also saves member
 * IDs as bcm_membercacherecord rows and later queries the rows created since the member cache's
 * local timestamp.
 */
package kd.fi.bcm.common.cache.localcache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.CollectionUtil;

import org.apache.commons.lang3.StringUtils;

public class SyncCacheUtil {

    public static final String APP_BCM_TIME = "_bcmCT.";
    public static final String TIME_KEY = "#time#";

    /**
     * 数据中心应用数据缓存
     */
    @SuppressWarnings("deprecation")
    private static IAppCache getAppTimeCache() {
        return AppCache.get(APP_BCM_TIME);
    }

    /**
     * 从应用缓存中获取最新更新时间
     *
     * @param key
     * @return
     */
    public static long getTimeFromAppCache(String key) {
        // For example, key "k" is looked up as "k#time#"; a missing or empty value gives 0.
        String timekey = key + TIME_KEY;
        String time = getAppTimeCache().get(timekey, String.class);
        if (StringUtils.isNotEmpty(time)) {
            return Long.parseLong(time);
        }
        return 0L;
    }

    /**
     * 更新应用缓存的更新时间
     *
     * @param key
     */
    public static void updateAppCacheTime(String key) {
        String timekey = key + TIME_KEY;
        getAppTimeCache().put(timekey, System.currentTimeMillis());
    }

    /**
     * 从本地缓存中获更新时间
     *
     * @param cache
     * @param key
     * @return
     */
    public static long getTimeFromLocalCache(LocalMemoryCache cache, String key) {
        // Returns 0 when the map or the key's entry is absent, so a key that was never stamped
        // reads as the oldest possible.
        if (!cache.contains(TIME_KEY)) {
            return 0L;
        }
        @SuppressWarnings("unchecked")
        HashMap<String, Long> timemap = (HashMap<String, Long>) cache.get(TIME_KEY);
        if (timemap == null) {
            return 0L;
        }
        return timemap.getOrDefault(key, 0L);
    }

    /**
     * 更新数据的最新时间
     *
     * @param cache
     * @param key
     */
    public static void updateLocalCacheTime(LocalMemoryCache cache, String key) {
        Object value = cache.get(TIME_KEY);
        if (value == null) {
            // The map is created on the first stamp and stored in the same local cache as the
            // data, under TIME_KEY.
            value = new HashMap<String, Long>();
            cache.put(TIME_KEY, value);
        }
        @SuppressWarnings("unchecked")
        HashMap<String, Long> timemap = (HashMap<String, Long>) value;
        timemap.put(key, System.currentTimeMillis());
    }

    /**
     * 从成员缓存中获取更新时间
     *
     * @param key
     * @return
     */
    public static long getTimeFromLocalCache(String key) {
        @SuppressWarnings("unchecked")
        Map<String, Long> timeMap = (Map<String, Long>) CacheGenFactory.getDimMemberCacheCache().getIfPresent(TIME_KEY);
        if (timeMap == null) {
            return 0L;
        }
        return timeMap.getOrDefault(key, 0L);
    }

    /**
     * 判断是否是广播到应用缓存的成员数据
     *
     * @param entityName 维度名称
     * @return 是否广播缓存
     */
    public static boolean isBroadcastCache(String entityName) {
        // Off unless the property fi.bcm.dimcache.open is "true"; even then only the intercompany
        // dimension qualifies.
        boolean isOpen = Boolean.parseBoolean(System.getProperty("fi.bcm.dimcache.open", "false"));
        return isOpen && DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(entityName);
    }

    /**
     * 保存新增的成员数据
     *
     * @param dimId   维度ID
     * @param modelId 模型ID
     * @param ids     成员ID
     */
    public static void saveMemberCache(Long modelId, Long dimId, Set<Long> ids) {
        // Nothing is saved when CollectionUtil reports the id set as empty.
        if (CollectionUtil.isEmpty(ids)) {
            return;
        }
        List<DynamicObject> members = new ArrayList<>(ids.size());
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // One record per member ID, all sharing the same creator and create time, saved in a
        // single call.
        ids.forEach(id -> {
            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("bcm_membercacherecord");
            newObj.set("model", modelId);
            newObj.set("dimension", dimId);
            newObj.set("member", id);
            newObj.set("creator", userId);
            newObj.set("createtime", now);
            members.add(newObj);
        });
        SaveServiceHelper.save(members.toArray(new DynamicObject[]{}));
    }

    /**
     * 获取指定维度指定缓存存活时间内的数据
     *
     * @param dimId     维度id
     * @param modelId   模型
     * @param cacheKey  缓存key
     * @return 成员ID列表
     */
    public static DynamicObjectCollection queryMemberCache(Long modelId, Long dimId, String cacheKey) {
        // With no local timestamp this is 0, so the filter becomes createtime >= the epoch and
        // returns every record of the model and dimension.
        long cacheTime = SyncCacheUtil.getTimeFromLocalCache(cacheKey);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimId));
        filter.and(new QFilter("createtime", ">=", new Date(cacheTime)));
        return QueryServiceHelper.query("bcm_membercacherecord", "member", filter.toArray());
    }

    public static void removeMemberCache(String modelNum, String dimNum) {
        // Matches by model and dimension numbers rather than IDs, and deletes every record of that
        // pair.
        QFilter filter = new QFilter("model.number", "=", modelNum);
        filter.and(new QFilter("dimension.number", "=", dimNum));
        DeleteServiceHelper.delete("bcm_membercacherecord", filter.toArray());
    }
}
