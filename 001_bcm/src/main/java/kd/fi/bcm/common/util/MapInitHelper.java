/*
 * Builds a map from a flat argument list read as alternating keys and values, keeping the order in
 * which they are given.
 */
package kd.fi.bcm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 以 键, 值, 键, 值 ... 建映射
 */
public class MapInitHelper {

    private MapInitHelper() {
    }

    /**
     * 按给出的顺序；参数个数须为偶数
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keyValues) {
        // An odd count would leave the last key without a value, so it is refused before any map
        // is built.
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs");
        }
        // Capacity is the argument count, which is twice the number of entries, with a floor of
        // 16, so filling the map never triggers a resize.
        Map<K, V> map = new LinkedHashMap<>(Math.max(16, keyValues.length));
        for (int i = 0; i < keyValues.length; i += 2) {
            // The casts are unchecked. A repeated key replaces the earlier value but keeps that
            // key's first position in the iteration order.
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }
}
