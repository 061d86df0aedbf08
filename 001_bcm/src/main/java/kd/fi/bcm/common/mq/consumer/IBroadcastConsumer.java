/*
 * Callback for a broadcast message, run on each node that gets it.
 */
package kd.fi.bcm.common.mq.consumer;

import kd.fi.bcm.common.mq.MQMessage;

/**
 * 广播消息的消费者（每个节点都执行）
 */
public interface IBroadcastConsumer {

    void onMessage(MQMessage message);
}
