/*
 * Member query for the IC tree. On the cache-refresh path it narrows the requery to members
 * modified after the cached change time minus one minute.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;

/**
 * IC 维度成员树
 */
public class IcMemberQuery extends AbstractMemberQuery {

    @Override
    public List<String> getProperties() {
        return  Collections.singletonList("assostoremem");
    }

    @Override
    public String getEntityName() {
        return "bcm_icmembertree";
    }

    // 只查询缓存时间前一分钟之后修改过的成员
    @Override
    public void addTimeFilter(String modelNum, QFilter filter) {
        // Change times are kept in the dimension member cache under "#time#", keyed by the same
        // cache key that getAllNodes uses.
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, getEntityName());
        // 获取成员改变时间
        Map<String, Long> time = (Map<String, Long>) CacheGenFactory.getDimMemberCacheCache().getIfPresent("#time#");
        if (time != null && time.containsKey(cacheKey)) {
            long l = time.get(cacheKey);
            if (l > 0) {
                // For example, a stored time of 120000 ms gives a cutoff of 60000 ms. With no
                // stored time, or a time of zero or below, no filter is added and the whole model
                // is reread.
                Date modifyTime = new Date(l - 1000 * 60);
                filter.and(new QFilter("modifytime", ">", modifyTime));
            }
        }
    }
}
