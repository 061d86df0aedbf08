/*
 * An immutable id-and-number pair, serializable and rebuilt by Jackson through the annotated
 * constructor. The newOne overloads take the id as a boxed Long, a primitive long, a loosely typed
 * object or a SimpleVo. toPair converts an item to the common Pair and maps null to null. Equality
 * and hash use both fields, so the same id with a different number is a different item.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.common.Pair;

/**
 * A member (or model) by id and number.
 */
public class SimpleItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are public and final, so callers may read them directly as well as through the
     * getters.
     */
    public final Long id;
    public final String number;

    @JsonCreator
    public SimpleItem(@JsonProperty("id") Long id, @JsonProperty("number") String number) {
        this.id = id;
        this.number = number;
    }

    public static SimpleItem newOne(Long id, String number) {
        return new SimpleItem(id, number);
    }

    public static SimpleItem newOne(long id, String number) {
        return new SimpleItem(id, number);
    }

    /**
     * An id given as a number or as its text.
     */
    public static SimpleItem newOne(Object id, String number) {
        if (id == null || id instanceof Long) {
            return new SimpleItem((Long) id, number);
        }
        // An Integer 7 becomes 7L through Number.longValue. The text " 42 " is trimmed and parsed
        // to 42L. Text that is not a whole number makes Long.valueOf throw NumberFormatException.
        return new SimpleItem(id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim()), number);
    }

    public static SimpleItem newOne(SimpleVo vo) {
        return new SimpleItem(vo.id, vo.number);
    }

    public static Pair<Long, String> toPair(SimpleItem item) {
        return item == null ? null : Pair.onePair(item.id, item.number);
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SimpleItem)) {
            return false;
        }
        SimpleItem other = (SimpleItem) obj;
        return Objects.equals(id, other.id) && Objects.equals(number, other.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }

    @Override
    public String toString() {
        // For example, number A01 with id 12 prints "A01(12)". A null field prints as "null".
        return number + "(" + id + ")";
    }
}
