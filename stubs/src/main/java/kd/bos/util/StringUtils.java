// Stand-in for the host platform's string helpers (kd.bos.util): empty/blank tests and a split.
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The parts of s between separators, trimmed when asked; an empty or null s gives no parts. */
    public static String[] split(String s, boolean trim, char separator) {
        if (s == null || s.isEmpty()) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                String part = s.substring(start, i);
                parts.add(trim ? part.trim() : part);
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }
}
