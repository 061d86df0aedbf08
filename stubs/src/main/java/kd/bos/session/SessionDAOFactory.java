// Stand-in for the host platform's session store: sessions by global session id, kept in this
// process. A session not yet stored is made empty on first use; the login (or a test) fills it.
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAOFactory {

    private static final Map<String, SessionDAO> SESSIONS = new ConcurrentHashMap<>();

    private SessionDAOFactory() {
    }

    public static SessionDAO getSessionDAO(String globalSessionId) {
        return SESSIONS.computeIfAbsent(globalSessionId, k -> new SessionDAO());
    }
}
