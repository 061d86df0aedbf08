/*
 * Null-safe text checks: blank test, equality and a plain numeric-literal test by regular
 * expression.
 */
package kd.fi.bcm.spread.common.util;

import java.util.regex.Pattern;

/**
 * 文本工具
 */
public class StringUtil {

    /**
     * Matches "5", "-1.25", ".5", "1." and "3E2"; "e5", "1e" and "1,000" do not match.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    private StringUtil() {
    }

    /**
     * 为 null、空或只有空白
     */
    public static boolean isEmptyString(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * 两个文本相同（都为 null 也算相同）
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 是否单纯的数值，如 5、-1.25、3E2
     */
    public static boolean checkNumber(String text) {
        return text != null && NUMBER.matcher(text.trim()).matches();
    }
}
