// Stand-in for the host platform's per-request cache: values kept for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) CACHE.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> loader) {
        Map<Object, Object> map = CACHE.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        T value = loader.get();
        map.put(key, value);
        return value;
    }

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(Object key) {
        CACHE.get().remove(key);
    }

    public static boolean exists(Object key) {
        return CACHE.get().containsKey(key);
    }

    /** Drops the thread's values, as at the end of a request. */
    public static void clear() {
        CACHE.get().clear();
    }
}
