// Stand-in for the host platform's value converter: a value as another type (number, text, boolean,
// date kinds), as the data layer reads fields.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

public class ObjectConverter {

    private ObjectConverter() {
    }

    /**
     * The value as the type. A null value gives null, or for a text type with nullAsEmpty the empty
     * text; a value already of the type is returned as it is.
     */
    public static Object convert(Object value, Class<?> type, boolean nullAsEmpty) {
        if (value == null) {
            return nullAsEmpty && type == String.class ? "" : null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (value instanceof DynamicObject) {
            return convert(((DynamicObject) value).getPkValue(), type, nullAsEmpty);
        }
        String text = value.toString().trim();
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (value instanceof Boolean) {
            text = (Boolean) value ? "1" : "0";
        }
        if (type == Integer.class || type == int.class) {
            return text.isEmpty() ? null : new BigDecimal(text).intValue();
        }
        if (type == Long.class || type == long.class) {
            return text.isEmpty() ? null : new BigDecimal(text).longValue();
        }
        if (type == BigDecimal.class) {
            return text.isEmpty() ? null : new BigDecimal(text);
        }
        if (type == Double.class || type == double.class) {
            return text.isEmpty() ? null : Double.valueOf(text);
        }
        if (type == Date.class && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + type.getName());
    }
}
