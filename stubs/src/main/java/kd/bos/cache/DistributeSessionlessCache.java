// Stand-in for the host platform's shared (cross-node) cache: kept in this JVM, entries and lists
// living the given time.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    private static Object[] entry(Object value, long timeout, TimeUnit unit) {
        return new Object[]{value, timeout <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + unit.toMillis(timeout)};
    }

    private Object value(String key) {
        Object[] e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (System.currentTimeMillis() > (Long) e[1]) {
            entries.remove(key);
            return null;
        }
        return e[0];
    }

    public void put(String key, Object value) {
        entries.put(key, entry(value, 0, TimeUnit.SECONDS));
    }

    public void put(String key, Object value, int timeout, TimeUnit unit) {
        entries.put(key, entry(value, timeout, unit));
    }

    public Object get(String key) {
        return value(key);
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public boolean contains(String key) {
        return value(key) != null;
    }

    /** Appends the values to the list under the key, which then lives the given time. */
    @SuppressWarnings("unchecked")
    public synchronized void addList(String key, String[] values, int timeout, TimeUnit unit) {
        List<String> list = (List<String>) value(key);
        List<String> next = list == null ? new ArrayList<>() : new ArrayList<>(list);
        next.addAll(Arrays.asList(values));
        entries.put(key, entry(next, timeout, unit));
    }

    @SuppressWarnings("unchecked")
    public String[] getList(String key) {
        List<String> list = (List<String>) value(key);
        return list == null ? new String[0] : list.toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    public synchronized void removeListObject(String key, int index) {
        Object[] e = entries.get(key);
        List<String> list = (List<String>) value(key);
        if (list != null && index >= 0 && index < list.size()) {
            List<String> next = new ArrayList<>(list);
            next.remove(index);
            entries.put(key, new Object[]{next, e[1]});
        }
    }
}
