package kd.fi.bcm.spread.domain.view.builder.dynamic.event;

/**
 * Rows or columns inserted into or deleted from a sheet: count lines at the zero-based index.
 */
public class AdjustRangeEvent {

    public enum Type {
        INSERT_ROW, DELETE_ROW, INSERT_COL, DELETE_COL
    }

    private final Type type;
    private final int index;
    private final int count;

    /**
     * The index is zero-based. For example, INSERT_ROW at 2 with count 3 puts three new rows where
     * row 2 was.
     */
    public AdjustRangeEvent(Type type, int index, int count) {
        this.type = type;
        this.index = index;
        this.count = count;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    /**
     * Row events move the y of a position; column events move the x.
     */
    public boolean isRow() {
        return type == Type.INSERT_ROW || type == Type.DELETE_ROW;
    }

    public boolean isInsert() {
        return type == Type.INSERT_ROW || type == Type.INSERT_COL;
    }
}
