// Stand-in for the host platform's cache loader: gives the value of a key missing from a cache.
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {

    T load();
}
