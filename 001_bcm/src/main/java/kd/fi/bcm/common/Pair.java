/*
 * Holds two values in public final fields with value semantics: equals and hashCode both use
 * exactly p1 and p2, null-safely, so equal pairs hash alike and can key a map; onePair is a
 * shorthand for the constructor.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together; equal when both values are equal, so it can key a map.
 */
public class Pair<P1, P2> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final P1 p1;
    public final P2 p2;

    public Pair(P1 p1, P2 p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <P1, P2> Pair<P1, P2> onePair(P1 p1, P2 p2) {
        return new Pair<>(p1, p2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Type arguments are erased, so a Pair of other types holding equal values also matches.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
