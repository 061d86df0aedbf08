/*
 * Maps a broadcast message type to a fresh consumer instance; only the local-cache-reload type is
 * handled, and any other type throws, which BroadcastConsumerFacade catches and logs.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.mq.consumer.IBroadcastConsumer;

public class BroadcastConsumerFactory {

    public static IBroadcastConsumer getConsumer(MQMessage msg){
        if (MQMessageTypeEnum.Type_Local_Cache_Reload == msg.getMessageType()) {
            return new ReloadLocalCacheConsumer();
        } else {
            throw new RuntimeException(String.format("not fount %s's consumer ",msg.getMessageType()));
        }
    }
}
