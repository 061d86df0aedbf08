/*
 * Invalidates cache entries according to three message values: the keys, a clear type (default
 * "clear_equals") and a cache type (default CommonCache). With "clear_all_cache" the whole cache
 * type is invalidated and the keys are ignored. Otherwise a dimension-member cache clears by model
 * and dimension number, then by each fixed key. A common cache clears each key exactly or, with
 * "clear_all_like", by pattern. A template-model cache clears one template per key.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.List;

import kd.bos.mq.MessageAcker;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

public class ClearLocalCacheConsumer implements IConsumer {
    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        List<String> cacheKeys = (List<String>) message.getSendMessageValue("Local_cache_keys",null);
        String clearType = (String) message.getSendMessageValue("clear_type", "clear_equals");
        CacheTypeEnum cacheType = (CacheTypeEnum) message.getSendMessageValue("cache_type", CacheTypeEnum.CommonCache);
        // 清空所有
        if (clearType.equals("clear_all_cache")){
            GlobalCacheServiceHelper.invalidateAnyCache(cacheType);
        }else {
            // 清除维度成员缓存
            if (CacheTypeEnum.DimMemberCache == cacheType) {
                String modelNum =  (String) message.getSendMessageValue("model", "");
                String dimNum = (String) message.getSendMessageValue("dim", "");
                if (StringUtils.isNotEmpty(modelNum) && StringUtils.isNotEmpty(dimNum)) {
                    // For a like-clear the dimension is cleared both under its own number and
                    // under the entity number that DimEntityNumEnum maps it to.
                    if (clearType.equals("clear_all_like")){
                        GlobalCacheServiceHelper.invalidateAllAboutDim(modelNum, dimNum);
                        GlobalCacheServiceHelper.invalidateAllAboutDim(modelNum, DimEntityNumEnum.getEntieyNumByNumber(dimNum));
                    }else{
                        GlobalCacheServiceHelper.invalidateAboutDim(modelNum, dimNum);
                    }
                }
                // Runs even when model or dim is missing, so key-based clearing still happens
                // without them.
                if (cacheKeys != null){
                    for (String key : cacheKeys) {
                        GlobalCacheServiceHelper.invalidateAllAboutDimByFixedKey(key);
                    }
                }
            }

            // For DimMemberCache this loop matches neither branch, so those keys are handled only
            // by the fixed-key loop above; cache types other than the three named here clear
            // nothing.
            if (cacheKeys != null){
                for (String key : cacheKeys) {
                    if (CacheTypeEnum.CommonCache == cacheType) {
                        if (clearType.equals("clear_all_like")){
                            GlobalCacheServiceHelper.invalidateAllCurrentCache(key);
                        }else{
                            GlobalCacheServiceHelper.invalidateCacheByKey(key);
                        }
                    }else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
                        GlobalCacheServiceHelper.invalidateTemplateModel(key);
                    }

                }
            }

        }

    }
}
