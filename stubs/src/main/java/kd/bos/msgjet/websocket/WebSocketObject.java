// Stand-in for the host platform's websocket connection of a page: its identify type (who and
// what it listens for), its session, and (here) the messages pushed to it, in order.
package kd.bos.msgjet.websocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebSocketObject {

    private final String identifyType;
    private final String sessionId;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public WebSocketObject(String identifyType, String sessionId) {
        this.identifyType = identifyType;
        this.sessionId = sessionId;
    }

    public String getIdentifyType() {
        return identifyType;
    }

    public String getSessionId() {
        return sessionId;
    }

    void receive(String message) {
        received.add(message);
    }

    /** The messages pushed to the connection so far. */
    public List<String> getReceived() {
        return new ArrayList<>(received);
    }
}
