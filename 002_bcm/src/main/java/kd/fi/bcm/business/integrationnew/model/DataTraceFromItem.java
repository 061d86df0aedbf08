package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;

/**
 * One source of a traced value: its sequence (s), the part of the expression or the source it
 * names (d), its value (v) and the operation it enters with (oprt).
 */
public class DataTraceFromItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * s is boxed, so an item may have no sequence. oprt is kept as text and is not checked here.
     */
    private Integer s;
    private String d;
    private String v;
    private String oprt;

    public Integer getS() {
        return s;
    }

    public void setS(Integer s) {
        this.s = s;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getOprt() {
        return oprt;
    }

    public void setOprt(String oprt) {
        this.oprt = oprt;
    }
}
