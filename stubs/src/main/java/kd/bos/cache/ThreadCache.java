// Stand-in for the host platform's per-request cache: values kept for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<long[]> SEEN = ThreadLocal.withInitial(() -> new long[1]);
    private static final java.util.concurrent.atomic.AtomicLong GENERATION = new java.util.concurrent.atomic.AtomicLong();

    private ThreadCache() {
    }

    /** The thread's values; dropped first when every thread's values were dropped (clearAll). */
    private static Map<Object, Object> map() {
        Map<Object, Object> m = CACHE.get();
        long[] seen = SEEN.get();
        long now = GENERATION.get();
        if (seen[0] != now) {
            m.clear();
            seen[0] = now;
        }
        return m;
    }

    /** Drops the values of every thread, as a restart of the host would. */
    public static void clearAll() {
        GENERATION.incrementAndGet();
        CACHE.get().clear();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) map().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> loader) {
        Map<Object, Object> map = map();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        T value = loader.get();
        map.put(key, value);
        return value;
    }

    public static void put(Object key, Object value) {
        map().put(key, value);
    }

    public static void remove(Object key) {
        map().remove(key);
    }

    public static boolean exists(Object key) {
        return map().containsKey(key);
    }

    /** Drops the thread's values, as at the end of a request. */
    public static void clear() {
        map().clear();
    }
}
