/*
 * Keeps at most maxSize entries in access order, evicting the least recently used entry whenever
 * an insertion pushes the size past maxSize.
 */
package kd.fi.bcm.computing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 脚本绑定对象缓存：按访问顺序保留最近使用的条目，超出容量时淘汰最久未用的条目。
 */
public class BindingsCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public BindingsCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each insertion; with maxSize 0 the new entry itself is evicted, which
        // leaves the map empty.
        return size() > maxSize;
    }
}
