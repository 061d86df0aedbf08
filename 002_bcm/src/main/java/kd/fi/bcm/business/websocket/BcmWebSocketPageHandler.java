/*
 * Connects websocket lifecycle events to BcmWebSocketManger. For each connect or close, it binds a
 * request context from the session, updates the registry and sends a notice to the session's user.
 */
package kd.fi.bcm.business.websocket;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.WebSocketListener;
import kd.bos.msgjet.websocket.WebSocketObject;

public class BcmWebSocketPageHandler implements WebSocketListener {

    private static final Log logger = LogFactory.getLog(BcmWebSocketPageHandler.class);
    @Override
    public void onConnect(WebSocketObject paramWebSocket) {
        String identifyType = paramWebSocket.getIdentifyType();
        String sessionId = paramWebSocket.getSessionId();
        logger.info("ws 开始建立链接--sessionId:" + sessionId  + "--identifyType:" + identifyType);
        // The context must be bound before the message is built and sent, so that the default
        // receiver is this session's user.
        BcmWebSocketManger.createForWS(sessionId);
        BcmWebSocketManger.registerWebSocket(identifyType);
        BcmWebSocketManger.sendMsg(new BcmWebSocketCommand("onConnect"));
    }

    @Override
    public void onMessage(WebSocketObject webSocket, String msg) {

    }

    @Override
    public void onClose(WebSocketObject webSocket) {
        String identifyType = webSocket.getIdentifyType();
        String sessionId = webSocket.getSessionId();
        logger.info("ws 开始关闭链接--sessionId:" + sessionId  + "--identifyType:" + identifyType);
        BcmWebSocketManger.createForWS(sessionId);
        // The close notice is sent before the identifier leaves the registry.
        BcmWebSocketManger.sendMsg(new BcmWebSocketCommand("onClose"));
        BcmWebSocketManger.unRegisterWebSocket(identifyType);
    }

    @Override
    public String getType() {
        return "kd.fi.bcm.business.websocket.WebSocketPageHandler";
    }
}
