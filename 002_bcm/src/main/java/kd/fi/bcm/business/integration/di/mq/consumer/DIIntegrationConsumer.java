/*
 * Unpacks one queued request and runs it through the dispatcher's execute in the consumer's own
 * thread; import failures are caught per pair inside execute and end up in their records and logs.
 */
package kd.fi.bcm.business.integration.di.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs a data-integration request sent by MQCommonPublisher.publishDIDataIntegration ("intEntity",
 * an IntegrateEntity as JSON).
 */
public class DIIntegrationConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String intEntity = (String) message.getSendMessageValue("intEntity", null);
        // A missing or empty value means nothing was sent, so nothing runs and no record is
        // touched.
        if (StringUtils.isNotEmpty(intEntity)) {
            DIIntegrateDispatcher2.execute(IntegrateEntity.fromJson(intEntity));
        }
    }
}
