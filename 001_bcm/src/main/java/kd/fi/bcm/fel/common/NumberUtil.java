package kd.fi.bcm.fel.common;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.fi.bcm.fel.function.operator.big.BigAdd;

/**
 * The engine's number helpers plus the project's: the base value a null operand stands for, and
 * the text of an operand in messages.
 */
public class NumberUtil extends FelNumberUtil {

    /**
     * The neutral value of the other operand's kind, which a null operand is taken as: 0 as a
     * BigDecimal beside a floating number, 0 as a BigInteger beside an integral one, "" beside a
     * text; null when the other operand is null or of another kind.
     */
    public static Object convertNullObjectAsBase(Object other) {
        if (other == null) {
            return null;
        }
        // The value returned is neutral for the other operand's kind. For example, null + 5 is
        // treated as 0 + 5, and null joined to "ab" as "" joined to "ab".
        if (BigAdd.isFloat(other)) {
            return BigDecimal.ZERO;
        }
        if (BigAdd.isInt(other)) {
            return BigInteger.ZERO;
        }
        if (other instanceof CharSequence) {
            return "";
        }
        return null;
    }

    /** An operand as shown in a message: "null" for null, a decimal without exponent or trailing zeros. */
    public static String outputData(Object data) {
        if (data == null) {
            return "null";
        }
        if (data instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) data;
            // Zero prints as "0" whatever its scale. Otherwise 2.50 prints 2.5 and 1E+3 prints
            // 1000.
            return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        if (data instanceof Double || data instanceof Float) {
            // BigDecimal.valueOf goes through Double.toString, so 0.1d prints 0.1. A Float is
            // widened first, so 0.1f prints 0.10000000149011612.
            return outputData(BigDecimal.valueOf(((Number) data).doubleValue()));
        }
        return String.valueOf(data);
    }
}
