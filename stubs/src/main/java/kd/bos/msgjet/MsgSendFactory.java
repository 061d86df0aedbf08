// Stand-in for the host platform's message push (msgjet): the sender that pushes a message to the
// pages whose websocket connection has the identify type, through the in-process websocket
// endpoint (kd.bos.msgjet.websocket.WebSocketServer).
package kd.bos.msgjet;

import kd.bos.msgjet.websocket.WebSocketServer;

public class MsgSendFactory {

    private static final MsgSender SENDER = WebSocketServer::push;

    private MsgSendFactory() {
    }

    public static MsgSender getSender() {
        return SENDER;
    }
}
