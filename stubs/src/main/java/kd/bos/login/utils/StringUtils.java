// Stand-in for the host platform's string helpers (login utilities).
package kd.bos.login.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
