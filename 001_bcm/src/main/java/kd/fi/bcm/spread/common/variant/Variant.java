package kd.fi.bcm.spread.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A cell value in calculations: a number kept exactly (a double by its decimal text), or empty.
 */
public class Variant implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BigDecimal value;

    public Variant(Object value) {
        this.value = toDecimal(value);
    }

    private static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            // valueOf goes through Double.toString, so 0.1 stays 0.1 and not its binary expansion.
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            // Integer, Long and BigInteger pass exactly through their text.
            return new BigDecimal(v.toString());
        }
        String text = v.toString().trim();
        // Blank text makes an empty Variant. Other non-numeric text throws NumberFormatException.
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /** The product; empty when either side is empty. */
    public Variant multiply(Variant other) {
        if (value == null || other.value == null) {
            return new Variant(null);
        }
        return new Variant(value.multiply(other.value));
    }

    /** The number; null when empty. */
    public BigDecimal toBigDecimal() {
        return value;
    }

    @Override
    public String toString() {
        // Plain form, so 3E2 prints as "300".
        return value == null ? "" : value.toPlainString();
    }
}
