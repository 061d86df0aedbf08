package kd.fi.bcm.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * 集合工具
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * 集合为 null 或没有元素
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 映射为 null 或没有元素
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
