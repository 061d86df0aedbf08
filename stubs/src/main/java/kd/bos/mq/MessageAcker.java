// Stand-in for the host platform's message acknowledgement given to a consumer.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    /** The message was not handled; it is delivered once more (resend). */
    void deny(String messageId);

    /** The message is dropped without being handled. */
    void discard(String messageId);
}
