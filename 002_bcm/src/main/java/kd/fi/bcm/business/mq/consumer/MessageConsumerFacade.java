package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;

/**
 * The consumer of the program's queues (bcm_queue, bcm_datacollect, bcm_calc_queue, di, bcm_tracelog,
 * bcm_adjustdimopertracelog): reads the message sent by MQCommonPublisher back and hands it to the
 * consumer of its type. A message is acknowledged once handled; one that fails is denied, so the
 * queue delivers it once more.
 */
public class MessageConsumerFacade implements MessageConsumer {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, MessageConsumerFacade.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // Read before the try, so a message that cannot be read is neither acknowledged nor denied
        // here.
        MQMessage msg = MQMessage.cast(message.toString());
        log.info(String.format("bcm-mq-consumer, message %s: %s", messageId, msg));
        try {
            MessageConsumerFactory.getConsumer(msg).onMessage(msg, messageId, resend, acker);
            // Acknowledged only after the consumer returns normally.
            acker.ack(messageId);
        } catch (RuntimeException e) {
            log.error(String.format("bcm-mq-consumer fail, message %s: %s", messageId, msg), e);
            acker.deny(messageId);
        }
    }
}
