/*
 * Functional interface for a callback that takes no arguments and returns nothing.
 */
package kd.fi.bcm.business.invest.function;

@FunctionalInterface
public interface VoidFunction {

    void doAction();
}
