/*
 * Callback for a queue message chosen by message type, given its id, its resend flag and the acker
 * for acknowledging it.
 */
package kd.fi.bcm.common.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;

/**
 * 队列消息的消费者（按消息类型选出）
 */
public interface IConsumer {

    void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker);
}
