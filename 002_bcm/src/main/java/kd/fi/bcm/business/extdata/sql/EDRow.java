/*
 * Holds one result row's values in column order. Values are read by column name through the shared
 * metadata's name-to-index lookup, and the typed getters convert the raw value.
 */
package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A row of extension data: the values in the columns' order and the id of the stored row.
 */
public class EDRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EDResultSetMetaData metaData;
    private final List<Object> values;
    private long pkId;

    public EDRow(EDResultSetMetaData metaData) {
        this.metaData = metaData;
        this.values = new ArrayList<>(metaData == null ? 8 : metaData.getColumCount());
    }

    public void addValue(Object value) {
        values.add(value);
    }

    public Object getValue(int index) {
        // Out-of-range indexes, including the -1 for an unknown column, return null instead of
        // throwing.
        return index < 0 || index >= values.size() ? null : values.get(index);
    }

    /**
     * The values, changeable in place.
     */
    public List<Object> getValues() {
        return values;
    }

    public Object getOriginalValue(String colName) {
        return getValue(metaData.getColIndex(colName));
    }

    public String getString(String colName) {
        Object v = getOriginalValue(colName);
        if (v instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so 1E+3 is returned as "1000".
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String colName) {
        Object v = getOriginalValue(colName);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // Other values are parsed from their trimmed text, and blank text gives null. Text that is
        // not a number makes the BigDecimal constructor throw NumberFormatException.
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(String colName) {
        Object v = getOriginalValue(colName);
        // Only an actual Date is returned. Strings and other values give null and are never
        // parsed.
        return v instanceof Date ? (Date) v : null;
    }

    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return pkId + values.toString();
    }
}
