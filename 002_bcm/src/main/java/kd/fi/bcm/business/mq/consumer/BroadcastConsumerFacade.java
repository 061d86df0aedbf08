/*
 * Single entry point for broadcast messages: it parses the raw message text into an MQMessage,
 * logs it, and hands it to the consumer that BroadcastConsumerFactory picks. Any failure,
 * including an unsupported message type, is logged and swallowed.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.util.ThrowableHelper;

public class BroadcastConsumerFacade {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BroadcastConsumerFacade.class);

    public static void onMessage(Object message) {
        try {
            MQMessage msg = MQMessage.cast(message.toString());
            log.info(String.format("broadcast-consumer, message-->%s",msg.genSendMQFormatMessage()));
            BroadcastConsumerFactory.getConsumer(msg).onMessage(msg);
        } catch (Throwable e) {
            log.error(String.format("broadcast-consumer-error, message is::%s",ThrowableHelper.toString(e)));
        }
    }
}
