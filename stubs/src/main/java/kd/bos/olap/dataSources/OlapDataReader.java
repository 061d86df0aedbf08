// Stand-in for the host platform's OLAP data reader: the rows of a select, each the measures (in
// order) then the selected dimensions' members.
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader implements AutoCloseable {

    private List<Object[]> rows;

    private int position = -1;

    public OlapDataReader(List<Object[]> rows) {
        this.rows = rows;
    }

    /** Moves to the next row; false after the last. */
    public boolean next() {
        if (rows == null || position + 1 >= rows.size()) {
            position = rows == null ? position : rows.size();
            return false;
        }
        position++;
        return true;
    }

    /** Copies the current row into the array (as many values as both hold). */
    public void getValues(Object[] values) {
        Object[] row = current();
        System.arraycopy(row, 0, values, 0, Math.min(row.length, values.length));
    }

    public Object getValue(int index) {
        return current()[index];
    }

    private Object[] current() {
        if (rows == null || position < 0 || position >= rows.size()) {
            throw new IllegalStateException("The OLAP reader is not on a row");
        }
        return rows.get(position);
    }

    @Override
    public void close() {
        rows = null;
    }
}
