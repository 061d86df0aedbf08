package kd.fi.bcm.business.upgrade;

import java.util.Objects;

/**
 * A node on a path of a dimension tree when looking for circles: nodes are the same when their
 * member numbers are.
 */
public class DimensionCircleNode {

    private final String number;

    public DimensionCircleNode(String number) {
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality and hash use the number alone, so one number met twice on a path marks a
        // circle. Two null numbers count as equal.
        return o instanceof DimensionCircleNode && Objects.equals(number, ((DimensionCircleNode) o).number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }

    @Override
    public String toString() {
        return number;
    }
}
