/*
 * One immutable value of an enumeration item, linked to its item by enumItemId; it has no getters.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;

/**
 * 枚举值: a value of an enumeration item.
 */
public class Enumvalue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String masterId;
    private final String value;
    private final long enumItemId;

    public Enumvalue(long id, String masterId, String value, long enumItemId) {
        this.id = id;
        this.masterId = masterId;
        this.value = value;
        this.enumItemId = enumItemId;
    }
}
