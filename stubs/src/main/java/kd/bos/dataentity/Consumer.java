// Stand-in for the platform's functional interface that takes one value.
package kd.bos.dataentity;

/**
 * Takes one value and returns nothing.
 */
@FunctionalInterface
public interface Consumer<T> {

    void accept(T t);
}
