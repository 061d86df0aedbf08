/*
 * Guards that throw an exception built by the caller.
 */
package kd.fi.bcm.common.util;

import java.util.function.Supplier;

/**
 * 断言：条件不成立时抛出给定的异常
 */
public class KDAssert {

    private KDAssert() {
    }

    public static void assertTrue(boolean condition, Supplier<? extends RuntimeException> exception) {
        if (!condition) {
            // The supplier runs only on failure, so no exception is built when the check passes.
            throw exception.get();
        }
    }

    public static void assertFalse(boolean condition, Supplier<? extends RuntimeException> exception) {
        if (condition) {
            throw exception.get();
        }
    }
}
