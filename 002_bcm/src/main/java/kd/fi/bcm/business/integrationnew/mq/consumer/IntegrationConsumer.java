package kd.fi.bcm.business.integrationnew.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs an integration request sent by MQCommonPublisher.publishDataIntegration: the request
 * ("intEntity", an IntegrateEntity as JSON) and whether it integrates entries ("isEntryIntergate").
 */
public class IntegrationConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String intEntity = (String) message.getSendMessageValue("intEntity", null);
        // A missing or empty request is dropped without dispatching.
        if (StringUtils.isEmpty(intEntity)) {
            return;
        }
        // An absent flag reads as false, so entry integration must be asked for explicitly.
        Boolean isEntry = (Boolean) message.getSendMessageValue("isEntryIntergate", Boolean.FALSE);
        IntegrateDispatcher2.dispatch(IntegrateEntity.fromJson(intEntity), isEntry);
    }
}
