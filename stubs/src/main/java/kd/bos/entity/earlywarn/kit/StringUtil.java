// Stand-in for the host platform's string helper.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
