// Stand-in for the host platform's local memory cache: one region of entries in this JVM, each
// living the region's timeout, the least recently used dropped past the region's size.
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final String region;
    private final long timeoutMillis;
    private final int maxItemSize;
    private final LinkedHashMap<String, Object[]> entries = new LinkedHashMap<>(16, 0.75f, true);

    public LocalMemoryCache(String region, CacheConfigInfo config) {
        this.region = region;
        this.timeoutMillis = config == null ? 0L : config.getTimeout() * 1000L;
        this.maxItemSize = config == null ? 0 : config.getMaxItemSize();
    }

    public String getRegion() {
        return region;
    }

    public synchronized Object get(String key) {
        Object[] e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (expired(e)) {
            entries.remove(key);
            return null;
        }
        return e[0];
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, new Object[]{value, System.currentTimeMillis()});
        if (maxItemSize > 0 && entries.size() > maxItemSize) {
            Iterator<Map.Entry<String, Object[]>> it = entries.entrySet().iterator();
            while (entries.size() > maxItemSize && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    public synchronized boolean contains(String key) {
        return get(key) != null;
    }

    public synchronized void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }

    public synchronized void clear() {
        entries.clear();
    }

    private boolean expired(Object[] e) {
        return timeoutMillis > 0 && System.currentTimeMillis() - (Long) e[1] > timeoutMillis;
    }
}
