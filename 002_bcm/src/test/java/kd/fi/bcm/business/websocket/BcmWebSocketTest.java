/*
 * Opens websocket connections under one session through WebSocketServer, with
 * BcmWebSocketPageHandler set as the listener. It then checks what BcmWebSocketManger registers,
 * sends and reports when pages open and close. The first test depends on its order: each listener
 * opens before the event it waits for, and the page closes last. The second test serializes a
 * command that holds a Date and expects reading it back to fail.
 */
package kd.fi.bcm.business.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.msgjet.websocket.WebSocketServer;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

/** Commands pushed to the pages of a user over their websocket connection. */
class BcmWebSocketTest {

    @Test
    void commandsReachTheConnectedPagesOfTheUser() throws Exception {
        Start.boot("{\"context\":{\"userId\":\"1001\",\"accountId\":\"acc1\",\"tenantId\":\"t1\"}}");
        // Drops connections left over from another test, so the alive and register checks start
        // from nothing.
        WebSocketServer.reset();
        // The handler is named through a system property; the finally block clears it so later
        // tests do not inherit it.
        System.setProperty("websocket.listener.config", BcmWebSocketPageHandler.class.getName());
        try {
            // The connections below open under sess-1, whose attributes match the user, account
            // and tenant of the booted context.
            SessionDAO session = SessionDAOFactory.getSessionDAO("sess-1");
            session.setAttribute("userId", "1001");
            session.setAttribute("accountId", "acc1");
            session.setAttribute("tenantId", "t1");
            String console = BcmWebSocketManger.buildWSIdentifytype(BcmWebSocketManger.CONSOLE_SIGN, "acc1", "t1", "1001", "");
            assertFalse(BcmWebSocketManger.isWSAlive(console));

            // the page connects: the handler registers it and tells the user's connect listeners
            WebSocketObject onConnect = WebSocketServer.open(BcmWebSocketManger.buildWSIdentifytype("onConnect", "acc1", "t1", "1001", ""), "sess-1");
            WebSocketObject page = WebSocketServer.open(console, "sess-1");
            assertTrue(BcmWebSocketManger.isWSAlive(console));
            assertTrue(Arrays.asList(BcmWebSocketManger.getRefisterList()).contains(console));
            // Two messages have arrived by now, once both the listener's connection and the page's
            // connection are open.
            assertEquals(2, onConnect.getReceived().size());

            // a console command for the user reaches the page, one for another user does not
            BcmWebSocketCommand command = new BcmWebSocketCommand();
            command.addCommandTag("refreshTask");
            command.setProperity("taskId", 42L);
            // With no user list the command goes to the current user, 1001. The next send is for
            // 1002 only, so the page still holds exactly one message.
            BcmWebSocketManger.sendMsg(command);
            BcmWebSocketManger.sendMsg(Collections.singletonList("1002"), new BcmWebSocketCommand());
            assertEquals(1, page.getReceived().size());
            BcmWebSocketCommand received = BcmWebSocketCommand.deSerializedBytes(page.getReceived().get(0));
            assertEquals(console, received.getIdentifyType());
            assertEquals(Collections.singletonList("refreshTask"), received.getCommandList());
            // The Long property comes back as a Long, so it equals 42L.
            assertEquals(42L, received.properities().get("taskId"));

            // the page closes: it is no longer alive, and the user's close listeners are told
            WebSocketObject onClose = WebSocketServer.open(BcmWebSocketManger.buildWSIdentifytype("onClose", "acc1", "t1", "1001", ""), "sess-1");
            WebSocketServer.close(page);
            assertFalse(BcmWebSocketManger.isWSAlive(console));
            assertEquals(1, onClose.getReceived().size());
            assertEquals("onClose", BcmWebSocketCommand.deSerializedBytes(onClose.getReceived().get(0)).getWsMsgType());
        } finally {
            System.clearProperty("websocket.listener.config");
        }
    }

    @Test
    void aCommandCarryingAnObjectOfAnotherClassIsNotRead() {
        Start.boot("{\"context\":{\"userId\":\"1001\"}}");
        BcmWebSocketCommand command = new BcmWebSocketCommand();
        command.setProperity("sent", new Date(0L));
        assertThrows(RuntimeException.class, () -> BcmWebSocketCommand.deSerializedBytes(command.toByteSerialized()));
    }
}
