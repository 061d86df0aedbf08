package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.mq.MQConstant;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * The template distribution of a model changed on another node: this node's cached distribution of
 * the model (whole and by part) is dropped, to be read again from the store.
 */
public class TemplateDispenseCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String modelNum = (String) message.getSendMessageValue(MQConstant.modelNumber, null);
        // A message without a model is ignored and still acknowledged.
        if (StringUtils.isEmpty(modelNum)) {
            return;
        }
        // Both the whole and the per-part maps are dropped, so neither is served stale next to a
        // fresh one.
        AppCacheServiceHelper.remove(AppCacheServiceHelper.CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG + modelNum);
        AppCacheServiceHelper.remove(AppCacheServiceHelper.CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG_PART + modelNum);
    }
}
