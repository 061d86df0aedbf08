// Stand-in for the host platform's application cache: regions by name in this JVM. A value asked
// for as a String is given as its text (the platform keeps values as text).
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, Region> REGIONS = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, k -> new Region());
    }

    /** Empties every region. */
    public static void clearAll() {
        REGIONS.values().forEach(Region::clear);
    }

    static final class Region implements IAppCache {
        private final Map<String, Object[]> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value) {
            put(key, value, 0);
        }

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            if (value == null) {
                values.remove(key);
                return;
            }
            long until = timeoutSeconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutSeconds * 1000L;
            values.put(key, new Object[]{value, until});
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key, Class<T> type) {
            Object[] e = values.get(key);
            if (e == null) {
                return null;
            }
            if (System.currentTimeMillis() > (Long) e[1]) {
                values.remove(key);
                return null;
            }
            Object v = e[0];
            if (type == String.class && !(v instanceof String)) {
                return (T) String.valueOf(v);
            }
            return (T) v;
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public void clear() {
            values.clear();
        }
    }
}
