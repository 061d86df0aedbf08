package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A cell reference such as B3 or $B$3: zero-based row and column, each relative unless marked by $.
 */
public class ReferenceExpr extends Expression implements Functional {

    private static final long serialVersionUID = 1L;

    public int row;
    public int col;
    /**
     * The no-argument constructor yields A1, with both parts relative.
     */
    private boolean rowRel = true;
    private boolean colRel = true;

    public ReferenceExpr() {
    }

    public ReferenceExpr(int row, int col, boolean rowRel, boolean colRel) {
        this.row = row;
        this.col = col;
        this.rowRel = rowRel;
        this.colRel = colRel;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public boolean isRowRel() {
        return rowRel;
    }

    public void setRowRel(boolean rowRel) {
        this.rowRel = rowRel;
    }

    public boolean isColRel() {
        return colRel;
    }

    public void setColRel(boolean colRel) {
        this.colRel = colRel;
    }

    /** The reference text: $ before an absolute column or row. */
    static String refText(int row, int col, boolean rowRel, boolean colRel) {
        // Row 2, column 1, both absolute: $B$3.
        return (colRel ? "" : "$") + columnName(col) + (rowRel ? "" : "$") + (row + 1);
    }

    /** The letters of a zero-based column: 0 is A, 25 is Z, 26 is AA. */
    static String columnName(int col) {
        StringBuilder sb = new StringBuilder();
        // Base 26 with no zero digit. Column 27 gives c=28, so the last letter is B. Then c=1
        // gives A, so the result is AB.
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            sb.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return sb.toString();
    }

    /** The zero-based column of letters, either case: A is 0, AA is 26. */
    static int columnIndex(String letters) {
        int n = 0;
        for (char ch : letters.toUpperCase(java.util.Locale.ENGLISH).toCharArray()) {
            // Letters are not checked. For AB: 1*26+2 = 28, and minus one gives 27.
            n = n * 26 + (ch - 'A' + 1);
        }
        return n - 1;
    }

    /** A reference from its column letters and one-based row number. */
    public static ReferenceExpr of(String columnLetters, int rowNumber, boolean rowRel, boolean colRel) {
        // The one-based row becomes zero-based: of("B", 3, ...) is row 2, column 1.
        return new ReferenceExpr(rowNumber - 1, columnIndex(columnLetters), rowRel, colRel);
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format, boolean nested, Function<Expression, String> encoder) {
        if (writeFunctional(sb, format, nested, encoder)) {
            return;
        }
        sb.append(refText(row, col, rowRel, colRel));
    }
}
