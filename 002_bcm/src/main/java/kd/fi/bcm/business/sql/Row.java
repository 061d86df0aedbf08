package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.sql.MDResultSet.MemberMeta;

/**
 * One row of a cube result: the dimension members in column order, then the measure values.
 * Member values are shared through the result set's dictionary, so equal members are held once.
 */
public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MDResultSetMetaData metaData;
    private final Map<MemberMeta, MemberMeta> memberMetaDic;
    private final List<Object> values;

    public Row(MDResultSetMetaData metaData, Map<MemberMeta, MemberMeta> memberMetaDic) {
        this.metaData = metaData;
        this.memberMetaDic = memberMetaDic;
        // The list is sized to the column count, or to 8 without metadata.
        this.values = new ArrayList<>(metaData == null ? 8 : metaData.getColumCount());
    }

    /**
     * Appends a dimension member.
     */
    public void addColumnValue(Object value) {
        // Members must be appended before measures, in metadata column order. The list index is
        // the column index.
        values.add(intern(value));
    }

    /**
     * Appends a measure value as it is.
     */
    public void addMeasureValue(Object value) {
        values.add(value);
    }

    public void replaceColumnValue(int index, Object value) {
        values.set(index, intern(value));
    }

    /**
     * An equal value met later gets the instance already held in the dictionary, so a member
     * repeated across rows is stored once.
     */
    private Object intern(Object value) {
        // Null, and rows without a dictionary, keep the value as given.
        if (value == null || memberMetaDic == null) {
            return value;
        }
        MemberMeta meta = new MemberMeta(value);
        MemberMeta old = memberMetaDic.putIfAbsent(meta, meta);
        return old == null ? value : old.get();
    }

    /**
     * Index of the column, -1 when the result has no such column.
     */
    public int getColIndex(String colName) {
        return metaData.getColIndex(colName);
    }

    /**
     * The column's value, null when the value is empty or the column is not in the result.
     */
    public Object getOriginalValue(String colName) {
        int index = getColIndex(colName);
        // An index past the appended values gives null, as a missing column does.
        return index < 0 || index >= values.size() ? null : values.get(index);
    }

    public Object getOriginalValue(int index) {
        return values.get(index);
    }

    public String getString(String colName) {
        Object v = getOriginalValue(colName);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String colName) {
        Object v = getOriginalValue(colName);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            // Going through the text keeps the printed digits. For example, 0.1d becomes 0.1, not
            // its binary expansion.
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        // Blank text gives null. Other non-numeric text throws NumberFormatException.
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public int getInt(String colName) {
        Object v = getOriginalValue(colName);
        if (v == null) {
            // A missing value reads as 0, the same as a stored zero.
            return 0;
        }
        // Numbers are cut toward zero, so 2.9 gives 2.
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public Date getDate(String colName) {
        Object v = getOriginalValue(colName);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            // A number is taken as milliseconds since the epoch.
            return new Date(((Number) v).longValue());
        }
        throw new IllegalArgumentException(String.format("column %s is not a date: %s", colName, v));
    }

    /**
     * All values of the row, members and measures, in column order as strings (null stays null).
     */
    public List<String> getStrValues() {
        List<String> list = new ArrayList<>(values.size());
        for (Object v : values) {
            list.add(v == null ? null : v.toString());
        }
        return list;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
