/*
 * Drops cached template models for the template ids in a message. It looks up the model of the
 * first template, removes each id from that model's cached template list, invalidates each
 * template model, and then clears all Template2AcctModel entries.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

public class TemplateCacheConsumer implements IConsumer {
    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {

        List<String> templateIds = (List<String>) message.getSendMessageValue("templateIds", null);
        // A null list and an empty list both end without touching any cache.
        if (templateIds != null) {
            if (templateIds.isEmpty()) {
                return;
            }
            // Only the first id is used to find the model, so every id is assumed to belong to the
            // same model's cached list.
            long tempId = Long.parseLong(templateIds.get(0));
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_templateentity", "model", new QFilter("id", "=", tempId).toArray());
            // An unknown first template stops here, so none of the ids are invalidated and
            // Template2AcctModel is left as is.
            if(dy==null)
                return;
            // The per-model list is cached under "queryTemplateList" plus the model id, e.g.
            // "queryTemplateList100" for model 100, and entries are removed from that map in
            // place.
            Map<Long, TemplateModel> queryTemplateCache = (Map<Long, TemplateModel>) GlobalCacheServiceHelper.getCommonCache().getIfPresent("queryTemplateList" + dy.getLong("model"));

            for(String id:templateIds) {
                GlobalCacheServiceHelper.invalidateTemplateModel(id);
                if (queryTemplateCache != null) {
                    queryTemplateCache.remove(Long.valueOf(id));
                }
            }
            // 清除所有Template2AcctModel缓存
            GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel");
        }
    }
}
