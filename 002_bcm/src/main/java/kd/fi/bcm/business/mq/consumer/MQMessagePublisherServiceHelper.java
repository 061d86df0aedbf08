package kd.fi.bcm.business.mq.consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

/**
 * Tells the other nodes, through the message queue, that cached program data changed; the caller
 * has already dropped its own node's copies.
 */
public class MQMessagePublisherServiceHelper {

    private MQMessagePublisherServiceHelper() {
    }

    /** The templates (or reports) of the ids changed: their cached models are to be dropped. */
    public static void publishInvalidateTemplateModel(List<String> ids) {
        // Nothing is sent for null or no ids.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Template_Cache_Clear);
        Map<String, Object> values = new HashMap<>(4);
        // A copy, so later changes to the caller's list do not reach the message.
        values.put("templateIds", new ArrayList<>(ids));
        msg.setSendMessage(values);
        MQCommonPublisher.publishMessage(msg, false);
    }

    /** The template distribution of the model changed: its cached distribution is to be dropped. */
    public static void publishInvalidateTemplateDispense(String modelNum) {
        // A null model number is still sent. TemplateDispenseCacheConsumer skips it.
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear);
        Map<String, Object> values = new HashMap<>(4);
        // This key must match MQConstant.modelNumber, which TemplateDispenseCacheConsumer reads.
        // Otherwise the other nodes drop nothing.
        values.put("model", modelNum);
        msg.setSendMessage(values);
        MQCommonPublisher.publishMessage(msg, false);
    }
}
