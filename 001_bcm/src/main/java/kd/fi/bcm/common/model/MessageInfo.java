/*
 * Holds an immutable result-box message and its kind. Instances come only from the newOne
 * factories, and the one-argument factory leaves the kind null.
 */
package kd.fi.bcm.common.model;

import java.io.Serializable;

/**
 * A message of a result box and its kind (none for a plain message).
 */
public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;
    private final MessageTypeEnum type;

    private MessageInfo(String message, MessageTypeEnum type) {
        this.message = message;
        this.type = type;
    }

    public static MessageInfo newOne(String message) {
        return new MessageInfo(message, null);
    }

    public static MessageInfo newOne(String message, MessageTypeEnum type) {
        return new MessageInfo(message, type);
    }

    public String getMessage() {
        return message;
    }

    public MessageTypeEnum getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints the message text alone, without the kind.
        return message;
    }
}
