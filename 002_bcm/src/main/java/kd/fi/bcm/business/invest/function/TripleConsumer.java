package kd.fi.bcm.business.invest.function;

/**
 * An action on three values, usable as a lambda target.
 */
@FunctionalInterface
public interface TripleConsumer<A, B, C> {

    /**
     * Like BiConsumer with a third argument: no result and no andThen.
     */
    void accept(A a, B b, C c);
}
