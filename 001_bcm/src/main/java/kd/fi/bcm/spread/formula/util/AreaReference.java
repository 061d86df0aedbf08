package kd.fi.bcm.spread.formula.util;

import java.io.Serializable;

import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

/**
 * An area of a sheet by its zero-based first and last rows and columns.
 */
public class AreaReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;
    private final int startCol;
    private final int endRow;
    private final int endCol;

    public AreaReference(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    /** The area as A1:C3. */
    @Override
    public String toString() {
        // Always relative, no $: rows 0 to 2 and columns 0 to 2 give A1:C3.
        return new ReferenceExpr(startRow, startCol, true, true) + ":" + new ReferenceExpr(endRow, endCol, true, true);
    }
}
