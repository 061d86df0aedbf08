/*
 * Keeps the two corners of an area as plain ints and flags copied out of the references it is
 * built from, so later changes to those ReferenceExpr objects do not reach it. The setters move a
 * corner but leave its relative flags as parsed. Writing tries writeFunctional first: when
 * encoding, the whole area becomes one code, and inside an operation the format may write its
 * value instead. Otherwise each corner is written as cell text and the two are joined by ":".
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * An area reference such as A1:C3: zero-based first and last rows and columns, each relative
 * unless marked by $.
 */
public class AreaExpr extends Expression implements Functional {

    private static final long serialVersionUID = 1L;

    private int start_row;
    private int start_col;
    private int end_row;
    private int end_col;
    private boolean firstRowRel;
    private boolean firstColRel;
    private boolean lastRowRel;
    private boolean lastColRel;

    /**
     * Corners are not reordered or checked, so B2:A1 keeps its order.
     */
    public AreaExpr(ReferenceExpr first, ReferenceExpr last) {
        this.start_row = first.getRow();
        this.start_col = first.getCol();
        this.firstRowRel = first.isRowRel();
        this.firstColRel = first.isColRel();
        this.end_row = last.getRow();
        this.end_col = last.getCol();
        this.lastRowRel = last.isRowRel();
        this.lastColRel = last.isColRel();
    }

    public int getStart_row() {
        return start_row;
    }

    public void setStart_row(int start_row) {
        this.start_row = start_row;
    }

    public int getStart_col() {
        return start_col;
    }

    public void setStart_col(int start_col) {
        this.start_col = start_col;
    }

    public int getEnd_row() {
        return end_row;
    }

    public void setEnd_row(int end_row) {
        this.end_row = end_row;
    }

    public int getEnd_col() {
        return end_col;
    }

    public void setEnd_col(int end_col) {
        this.end_col = end_col;
    }

    public boolean isFirstRowRel() {
        return firstRowRel;
    }

    public boolean isFirstColRel() {
        return firstColRel;
    }

    public boolean isLastRowRel() {
        return lastRowRel;
    }

    public boolean isLastColRel() {
        return lastColRel;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format, boolean nested, Function<Expression, String> encoder) {
        if (writeFunctional(sb, format, nested, encoder)) {
            return;
        }
        sb.append(ReferenceExpr.refText(start_row, start_col, firstRowRel, firstColRel)).append(':')
                .append(ReferenceExpr.refText(end_row, end_col, lastRowRel, lastColRel));
    }
}
