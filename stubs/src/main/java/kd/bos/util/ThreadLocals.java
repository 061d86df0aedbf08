// Stand-in for the platform's factory of thread-local values.
package kd.bos.util;

import java.util.function.Supplier;

/**
 * Creates thread-local values with an initial value made per thread.
 */
public class ThreadLocals {

    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create(Supplier<T> initial) {
        return ThreadLocal.withInitial(initial);
    }
}
