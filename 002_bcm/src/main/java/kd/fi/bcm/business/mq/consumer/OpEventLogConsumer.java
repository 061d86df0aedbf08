package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Writes an operation event log (sent by MQCommonPublisher.publishOpEventLog) into the model's
 * operation-log index of the search engine.
 */
public class OpEventLogConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // Handled exactly like an audit summary. The message names its own index.
        AuditSummaryLogConsumer.index(message);
    }
}
