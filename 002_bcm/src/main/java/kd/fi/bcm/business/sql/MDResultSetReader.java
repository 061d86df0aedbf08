/*
 * Walks a cube query result one row at a time, without keeping the rows it has already passed.
 * Column metadata is built once in the constructor. A single value buffer is refilled on each
 * read, and one member dictionary is shared by every row. next() advances the underlying OLAP
 * reader until a row passes the null, number, entity/process and lazy-filter checks, and makes
 * that row the current one. The getters read the current row. They throw before the first next(),
 * after the end and after close().
 */
package kd.fi.bcm.business.sql;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.sql.MDResultSet.MemberMeta;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;

/**
 * Reads a cube query result one row at a time without holding all rows, with the same row rules
 * as {@link MDResultSet#populate}: empty and non-number values skipped as the query asks, the
 * entity/process check and the lazy filters.
 */
public class MDResultSetReader implements AutoCloseable {

    private final CellSetResultSet rs;
    private final MDResultSetMetaData metaData = new MDResultSetMetaData();
    private final Map<MemberMeta, MemberMeta> memberMetaDic = new HashMap<>(16);
    private final int measureCount;
    /**
     * The buffer has one slot per result column and is reused on every read. Each Row copies the
     * values it needs, so rows already returned do not change.
     */
    private final Object[] values;
    private Row current;
    private boolean closed;

    public MDResultSetReader(CellSetResultSet rs) {
        this.rs = rs;
        List<String> cols = rs.getMetaData();
        cols.forEach(metaData::addColumnMeta);
        // The reader's buffer holds the measures first and the dimension members after them.
        this.measureCount = rs.getMeasures().size();
        this.values = new Object[cols.size()];
    }

    public boolean next() {
        if (closed) {
            throw new MDQueryException("MDResultSetReader is closed");
        }
        Map<String, Set<ISqlLazyFilter>> lazyFilters = rs.getLazyFilters();
        boolean hasLazyFilter = lazyFilters != null && !lazyFilters.isEmpty();
        while (rs.getOlapDataReader().next()) {
            rs.getOlapDataReader().getValues(values);
            // Only the first measure decides the null and number checks.
            Object v = values[0];
            if (v == null && !rs.isIncludeNull()) {
                continue;
            }
            if (v != null && rs.isOnlyNumber() && !(v instanceof Number)) {
                continue;
            }
            Row row = new Row(metaData, memberMetaDic);
            // Row expects members first and measures last, so the buffer is reordered. With 1
            // measure and 3 dimensions, values[1..3] are added as members and then values[0] as
            // the measure.
            for (int i = measureCount; i < values.length; i++) {
                row.addColumnValue(values[i]);
            }
            for (int i = 0; i < measureCount; i++) {
                row.addMeasureValue(values[i]);
            }
            if (!IMDResultSet.isValidRow(row, rs.getDataChecker())) {
                continue;
            }
            // Every filtered dimension needs at least one of its tests to accept the row's member.
            // With tests {f1,f2} on entity and {f3} on account, a row is kept when (f1 or f2) and
            // f3 pass.
            if (hasLazyFilter && !lazyFilters.entrySet().stream().allMatch(
                    e -> e.getValue().stream().anyMatch(f -> f.filter(row.getString(e.getKey()))))) {
                continue;
            }
            current = row;
            return true;
        }
        // Clearing the current row makes getRow throw at the end instead of returning the last
        // row.
        current = null;
        return false;
    }

    public Row getRow() {
        if (current == null) {
            throw new MDQueryException("Invalid cursor position");
        }
        return current;
    }

    public String getString(String colName) {
        return getRow().getString(colName);
    }

    public Object getOriginalValue(String colName) {
        return getRow().getOriginalValue(colName);
    }

    public BigDecimal getBigDecimal(String colName) {
        return getRow().getBigDecimal(colName);
    }

    @Override
    public void close() {
        // After close, next() throws, and getRow throws because there is no current row.
        closed = true;
        current = null;
        memberMetaDic.clear();
    }
}
