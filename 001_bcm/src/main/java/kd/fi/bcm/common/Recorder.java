package kd.fi.bcm.common;

import java.io.Serializable;

/**
 * A mutable holder of one value, so that a lambda or a callee can record a result for its caller.
 */
public class Recorder<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds any value, including null.
     */
    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }

    @Override
    public String toString() {
        // A null record prints as "null" instead of throwing.
        return String.valueOf(record);
    }
}
