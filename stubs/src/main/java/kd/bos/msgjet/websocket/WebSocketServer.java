// Stand-in for the host platform's websocket endpoint: pages open and close connections here (a
// test or the start plays the page); the listeners named (comma separated) in the system
// property websocket.listener.config are told of each; a push reaches the open connections of
// its identify type in this process.
package kd.bos.msgjet.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class WebSocketServer {

    private static final Log LOG = LogFactory.getLog(WebSocketServer.class);
    private static final List<WebSocketObject> OPEN = new CopyOnWriteArrayList<>();

    private WebSocketServer() {
    }

    /** A page opens a connection: it is kept open and the listeners are told. */
    public static WebSocketObject open(String identifyType, String sessionId) {
        WebSocketObject ws = new WebSocketObject(identifyType, sessionId);
        OPEN.add(ws);
        listeners().forEach(l -> l.onConnect(ws));
        return ws;
    }

    /** A page sends a message over its connection. */
    public static void message(WebSocketObject ws, String message) {
        listeners().forEach(l -> l.onMessage(ws, message));
    }

    /** A page closes its connection: the listeners are told, then it is dropped. */
    public static void close(WebSocketObject ws) {
        listeners().forEach(l -> l.onClose(ws));
        OPEN.remove(ws);
    }

    /** Pushes the message to the open connections of the identify type; answers how many got it. */
    public static int push(String identifyType, String message) {
        int count = 0;
        for (WebSocketObject ws : OPEN) {
            if (ws.getIdentifyType().equals(identifyType)) {
                ws.receive(message);
                count++;
            }
        }
        if (count == 0) {
            LOG.info("websocket push to " + identifyType + ": no open connection");
        }
        return count;
    }

    /** Closes every connection without telling the listeners. */
    public static void reset() {
        OPEN.clear();
    }

    private static List<WebSocketListener> listeners() {
        List<WebSocketListener> list = new ArrayList<>();
        String config = System.getProperty("websocket.listener.config");
        if (config == null) {
            return list;
        }
        for (String type : config.split(",")) {
            if (type.trim().isEmpty()) {
                continue;
            }
            try {
                list.add((WebSocketListener) Class.forName(type.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                LOG.error("websocket listener " + type + " cannot be made: " + e);
            }
        }
        return list;
    }
}
