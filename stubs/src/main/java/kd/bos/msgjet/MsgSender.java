// Stand-in for the host platform's message push sender (msgjet).
package kd.bos.msgjet;

public interface MsgSender {

    /** Pushes the message to every open connection of the identify type. */
    void send(String identifyType, String message);
}
