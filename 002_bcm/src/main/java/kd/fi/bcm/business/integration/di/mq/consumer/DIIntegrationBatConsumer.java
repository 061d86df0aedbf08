package kd.fi.bcm.business.integration.di.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs a batch of data-integration requests sent by MQCommonPublisher.publishDIDataIntegrationBat
 * ("mqMap": a JSON object whose values are IntegrateEntity requests, as JSON objects or texts), one
 * after the other in the object's order.
 */
public class DIIntegrationBatConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String mqMap = (String) message.getSendMessageValue("mqMap", null);
        // A missing or empty batch ends the message with nothing run.
        if (StringUtils.isEmpty(mqMap)) {
            return;
        }
        // OrderedField keeps the keys in the order sent, so the requests run in that order rather
        // than in hash order.
        JSONObject batch = JSON.parseObject(mqMap, com.alibaba.fastjson.parser.Feature.OrderedField);
        for (Object request : batch.values()) {
            // A value may arrive as a parsed object; it is turned back into text so that fromJson
            // takes both forms.
            String json = request instanceof String ? (String) request : JSON.toJSONString(request);
            DIIntegrateDispatcher2.execute(IntegrateEntity.fromJson(json));
        }
    }
}
