// Stand-in for the host platform's collection helpers (kd.bos.orm.util).
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(java.util.Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** True when the two collections share at least one element. */
    public static boolean containsAny(Collection<?> a, Collection<?> b) {
        if (a == null || b == null) {
            return false;
        }
        Collection<?> small = a.size() <= b.size() ? a : b;
        Collection<?> large = small == a ? b : a;
        for (Object o : small) {
            if (large.contains(o)) {
                return true;
            }
        }
        return false;
    }
}
