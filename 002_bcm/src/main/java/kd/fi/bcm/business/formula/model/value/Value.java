package kd.fi.bcm.business.formula.model.value;

/**
 * The value a variable of a calculation expression takes; the value may also be the exception of a
 * failed evaluation.
 */
public class Value {

    private final Object value;

    public Value(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return String.valueOf(value);
    }
}
