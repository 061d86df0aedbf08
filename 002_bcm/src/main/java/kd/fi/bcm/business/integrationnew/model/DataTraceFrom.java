package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据溯源: where the value of a cell came from - the value (m), the expression that gave it (d),
 * the operation it enters a merged value with (symbol, "+" or "-") and its source items (df), each
 * a part of the expression with its own value.
 */
public class DataTraceFrom implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values and operation are kept as text. Nothing here checks that symbol is "+" or "-".
     */
    private String m;
    private String d;
    private String symbol;
    private List<DataTraceFromItem> df = new ArrayList<>();

    /** The value, as plain text. */
    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    /** The expression the value came from. */
    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /** The source items (never null). */
    public List<DataTraceFromItem> getDf() {
        return df;
    }

    public void setDf(List<DataTraceFromItem> df) {
        // A given list is kept as is, not copied, so later changes by the caller show here.
        this.df = df == null ? new ArrayList<>() : df;
    }
}
