/*
 * Carries a message type and a key-value payload. The sender turns the whole object into text
 * through ObjectSerialUtil, and the consumer rebuilds it with cast. The payload stays null until
 * setSendMessage is called.
 */
package kd.fi.bcm.common.mq;

import java.io.Serializable;
import java.util.Map;

import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 消息：类型与消息内容（键值）；以序列化文本发送（{@link #genSendMQFormatMessage}），消费方以 {@link #cast} 读回，值的类型不变
 */
public class MQMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private MQMessageTypeEnum messageType;
    private Map<String, Object> sendMessage;

    public MQMessage(MQMessageTypeEnum messageType) {
        this.messageType = messageType;
    }

    public MQMessageTypeEnum getMessageType() {
        return messageType;
    }

    public Map<String, Object> getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(Map<String, Object> sendMessage) {
        this.sendMessage = sendMessage;
    }

    /**
     * 消息内容中的值；没有时为 defaultValue
     */
    public Object getSendMessageValue(String key, Object defaultValue) {
        // A missing map, a missing key and a key mapped to null are all treated the same. For
        // example, a payload of {a=null} with default 5 gives 5.
        if (sendMessage == null || !sendMessage.containsKey(key) || sendMessage.get(key) == null) {
            return defaultValue;
        }
        return sendMessage.get(key);
    }

    /**
     * 发送的文本
     */
    public String genSendMQFormatMessage() {
        return ObjectSerialUtil.toByteSerialized(this);
    }

    /**
     * 收到的文本读回消息
     */
    public static MQMessage cast(String message) {
        return ObjectSerialUtil.deSerializedBytes(message);
    }

    @Override
    public String toString() {
        // Prints the type followed directly by the map's text, or by null when no payload is set.
        return messageType + String.valueOf(sendMessage);
    }
}
