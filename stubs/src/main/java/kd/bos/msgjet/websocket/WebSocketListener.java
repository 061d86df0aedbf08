// Stand-in for the host platform's websocket listener: the program's class told of the
// connections of pages (listeners named in the system property websocket.listener.config).
package kd.bos.msgjet.websocket;

public interface WebSocketListener {

    void onConnect(WebSocketObject webSocket);

    void onMessage(WebSocketObject webSocket, String message);

    void onClose(WebSocketObject webSocket);

    String getType();
}
