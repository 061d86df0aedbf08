// Stand-in for the host platform's data mutex: exclusive locks on data objects (entity, group and
// object id) in this process, owned by the user who took them.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {

    private static final Map<String, String> HELD = new ConcurrentHashMap<>();

    private static String key(Map<String, Object> info) {
        return info.get("entityKey") + "|" + info.get("groupId") + "|" + info.get("dataObjId");
    }

    private static String owner() {
        RequestContext rc = RequestContext.get();
        return rc == null ? "0" : rc.getUserId();
    }

    /** Takes each lock: true when taken (or already held by the same user), by dataObjId. */
    public synchronized Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        String owner = owner();
        for (Map<String, Object> r : requests) {
            String held = HELD.putIfAbsent(key(r), owner);
            result.put(String.valueOf(r.get("dataObjId")), held == null || held.equals(owner));
        }
        return result;
    }

    /** Releases each lock the user holds: true when released, by dataObjId. */
    public synchronized Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        String owner = owner();
        for (Map<String, Object> r : requests) {
            result.put(String.valueOf(r.get("dataObjId")), HELD.remove(key(r), owner));
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        // The locks outlive the handle, as the platform's do; nothing to free here.
    }
}
