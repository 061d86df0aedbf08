package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 网络互斥: locks on an object of an entity for an operation, held by a user until released.
 */
public class MutexServiceHelper {

    /**
     * Held only in this JVM's static map. Other servers do not see these locks, and a restart
     * drops them all.
     */
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private MutexServiceHelper() {
    }

    private static String key(String objectId, String entity, String operation) {
        return entity + "|" + operation + "|" + objectId;
    }

    /** The holder of the lock (userid, username); null when it is free. */
    public static Map<String, String> getLockInfo(String objectId, String entity, String operation) {
        Map<String, String> info = LOCKS.get(key(objectId, entity, operation));
        // A copy, so callers cannot alter the recorded holder.
        return info == null ? null : new HashMap<>(info);
    }

    /** Takes the lock for the current user; false when another user holds it. */
    public static boolean request(String objectId, String entity, String operation) {
        Map<String, String> mine = new HashMap<>();
        mine.put("userid", RequestContext.get().getUserId());
        mine.put("username", RequestContext.get().getUserName());
        // putIfAbsent makes the check and the take one atomic step. A repeat request by the holder
        // returns true without counting, so one release frees it.
        Map<String, String> held = LOCKS.putIfAbsent(key(objectId, entity, operation), mine);
        return held == null || RequestContext.get().getUserId().equals(held.get("userid"));
    }

    /** Releases the locks. */
    public static void batchRelease(Collection<String> objectIds, String entity, String operation) {
        // Removes the lock whoever holds it. Ids never locked are ignored.
        objectIds.forEach(id -> LOCKS.remove(key(id, entity, operation)));
    }
}
