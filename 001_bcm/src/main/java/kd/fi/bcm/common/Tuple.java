/*
 * Holds three values in public final fields with value semantics: equals and hashCode both use
 * exactly p1, p2 and p3, each compared null-safely, so equal tuples hash alike and can key a map
 * or set; create is a shorthand for the constructor.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Three values held together; equal when all three are equal.
 */
public class Tuple<P1, P2, P3> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final P1 p1;
    public final P2 p2;
    public final P3 p3;

    public Tuple(P1 p1, P2 p2, P3 p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public static <P1, P2, P3> Tuple<P1, P2, P3> create(P1 p1, P2 p2, P3 p3) {
        return new Tuple<>(p1, p2, p3);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> other = (Tuple<?, ?, ?>) o;
        // Final fields do not freeze the objects they hold: mutating one while the tuple keys a
        // hash map changes its hash.
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2) && Objects.equals(p3, other.p3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2, p3);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ", " + p3 + ")";
    }
}
