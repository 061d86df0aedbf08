package kd.fi.bcm.business.check.model.key;

import java.util.Objects;

/**
 * A pair of companies reconciled with each other: my company (本方) and the counter company
 * (对方). The order counts.
 */
public class EntityKey {

    private final String my;
    private final String op;

    private EntityKey(String my, String op) {
        this.my = my;
        this.op = op;
    }

    public static EntityKey genKey(String my, String op) {
        return new EntityKey(my, op);
    }

    public String getMy() {
        return my;
    }

    public String getOp() {
        return op;
    }

    /** The same pair seen from the counter company. */
    public EntityKey reverse() {
        return new EntityKey(op, my);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityKey)) {
            return false;
        }
        EntityKey other = (EntityKey) o;
        // Both parts are compared in order, so (A, B) and (B, A) are different keys; use reverse()
        // to look up the counter company's view. Null parts are allowed.
        return Objects.equals(my, other.my) && Objects.equals(op, other.op);
    }

    @Override
    public int hashCode() {
        return Objects.hash(my, op);
    }

    @Override
    public String toString() {
        return my + "&" + op;
    }
}
