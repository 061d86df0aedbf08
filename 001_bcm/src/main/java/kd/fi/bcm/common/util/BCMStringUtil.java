/*
 * Converts values to text with a fallback for null.
 */
package kd.fi.bcm.common.util;

/**
 * 文本工具
 */
public class BCMStringUtil {

    private BCMStringUtil() {
    }

    /**
     * 值的文本；值为 null 时为 defaultValue
     */
    public static String getStringValue(Object value, String defaultValue) {
        // Non-null values go through String.valueOf, e.g. 5 gives 5.
        return value == null ? defaultValue : String.valueOf(value);
    }
}
