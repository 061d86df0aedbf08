/*
 * Pairs two values, k and v, in final fields; equality and hash code follow both values, so a
 * Tuple can serve as a composite map key or set entry.
 */
package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values kept together: k and v.
 */
public class Tuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final K k;
    public final V v;

    public Tuple(K k, V v) {
        this.k = k;
        this.v = v;
    }

    public static <K, V> Tuple<K, V> newOne(K k, V v) {
        return new Tuple<>(k, v);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) obj;
        // Objects.equals lets either value be null: two tuples of (null, "a") are equal.
        return Objects.equals(k, other.k) && Objects.equals(v, other.v);
    }

    @Override
    public int hashCode() {
        return Objects.hash(k, v);
    }
}
