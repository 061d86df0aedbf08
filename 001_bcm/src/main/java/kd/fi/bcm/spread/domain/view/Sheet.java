package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.domain.Cell;

/**
 * A sheet: cells by row and column (zero-based), row and column headers, and objects the program
 * keeps on the sheet.
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;
    /**
     * Rows, then columns, both in TreeMaps so that allCells and iteratorCells visit cells row by
     * row and left to right.
     */
    private TreeMap<Integer, TreeMap<Integer, Cell>> rows = new TreeMap<>();
    /**
     * These counts only grow. Moving cells can raise them but never lowers them, even when the
     * last row or column is emptied.
     */
    private int maxRowCount;
    private int maxColumnCount;
    private Header rowHeader = new Header();
    private Header colHeader = new Header();
    private Map<String, Object> userObject = new LinkedHashMap<>(4);
    /**
     * Not serialized. After the sheet is read back this is null until setBook is called again.
     */
    private transient Book book;

    public Sheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    void setBook(Book book) {
        this.book = book;
    }

    /** The cell at row r and column c, made empty when the sheet has none there. */
    public Cell getCell(int r, int c) {
        return getCell(r, c, true);
    }

    /** The cell at row r and column c; when there is none, a new empty cell if create, else null. */
    public Cell getCell(int r, int c, boolean create) {
        TreeMap<Integer, Cell> row = rows.get(r);
        Cell cell = row == null ? null : row.get(c);
        if (cell == null && create) {
            cell = new Cell(r, c);
            // A row map is created only when the first cell of that row is created.
            rows.computeIfAbsent(r, k -> new TreeMap<>()).put(c, cell);
            // Counts are one past the highest index, e.g. a cell made at row 4, column 0 makes the
            // row count at least 5.
            maxRowCount = Math.max(maxRowCount, r + 1);
            maxColumnCount = Math.max(maxColumnCount, c + 1);
        }
        return cell;
    }

    /** The number of rows used: one past the last row holding a cell. */
    public int getMaxRowCount() {
        return maxRowCount;
    }

    /** The number of columns used: one past the last column holding a cell. */
    public int getMaxColumnCount() {
        return maxColumnCount;
    }

    public Header getRowHeader() {
        return rowHeader;
    }

    public Header getColHeader() {
        return colHeader;
    }

    /** The number of rows the row header describes. */
    public int getMaxRowHeaderSize() {
        return rowHeader.getObjects().size();
    }

    /** The number of columns the column header describes. */
    public int getMaxColHeaderSize() {
        return colHeader.getObjects().size();
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    /** The user objects of the sheet, by key (the live map). */
    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public void putUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    /** The largest cell id handed out on this sheet; -1 when none was. */
    public Integer getMaxCellId() {
        Object id = userObject.get(SheetConstant.MAX_CELL_ID);
        // Any Number works here, e.g. an Integer or a Long. A value that is not a Number makes the
        // cast throw ClassCastException.
        return id == null ? -1 : ((Number) id).intValue();
    }

    /** Every cell the sheet holds, row by row and left to right. */
    public void iteratorCells(Consumer<Cell> consumer) {
        // The consumer gets a copy of the cells taken first, so cells it creates are not visited
        // and cannot disturb the loop.
        for (Cell cell : allCells()) {
            consumer.accept(cell);
        }
    }

    /** The cells the sheet holds in the range, row by row. */
    public void iteratorRangeCells(RangeModel range, Consumer<Cell> consumer) {
        iteratorRangeCells(range, false, consumer);
    }

    /** Every position of the range, row by row; empty positions get a new cell when create, else are skipped. */
    public void iteratorRangeCells(RangeModel range, boolean create, Consumer<Cell> consumer) {
        // Both ends are inclusive. Y is the row and X is the column.
        for (int r = range.getY_start(); r <= range.getY_end(); r++) {
            for (int c = range.getX_start(); c <= range.getX_end(); c++) {
                // With create set, this loop itself adds cells and grows the used counts.
                Cell cell = getCell(r, c, create);
                if (cell != null) {
                    consumer.accept(cell);
                }
            }
        }
    }

    /** The cells the sheet holds in rows startRow..endRow and columns startCol..endCol. */
    public void iteratorRangeCells(int startRow, int endRow, int startCol, int endCol, Consumer<Cell> consumer) {
        // RangeModel takes the columns first and then the rows.
        iteratorRangeCells(new RangeModel(startCol, endCol, startRow, endRow), false, consumer);
    }

    /** The rows of cells up to the used size, empty positions as null. */
    public List<List<Cell>> getTable() {
        List<List<Cell>> table = new ArrayList<>(maxRowCount);
        for (int r = 0; r < maxRowCount; r++) {
            List<Cell> line = new ArrayList<>(maxColumnCount);
            for (int c = 0; c < maxColumnCount; c++) {
                // Passing false keeps the table read-only on the sheet: empty positions stay
                // absent and show as null.
                line.add(getCell(r, c, false));
            }
            table.add(line);
        }
        return table;
    }

    /**
     * Inserts count empty rows before row atRow within columns startCol..endCol: the cells of
     * those columns at or below atRow move down by count.
     */
    public void insertRangeRows(int startCol, int endCol, int atRow, int count) {
        // Only positive counts move anything. Zero or a negative count leaves the sheet as it is.
        if (count <= 0) {
            return;
        }
        List<Cell> moved = new ArrayList<>();
        for (Cell cell : allCells()) {
            if (cell.getRow() >= atRow && cell.getCol() >= startCol && cell.getCol() <= endCol) {
                moved.add(cell);
            }
        }
        relocate(moved, count, 0);
    }

    /**
     * Inserts count empty columns before column atCol within rows startRow..endRow: the cells of
     * those rows at or right of atCol move right by count.
     */
    public void insertRangeCols(int startRow, int endRow, int atCol, int count) {
        if (count <= 0) {
            return;
        }
        List<Cell> moved = new ArrayList<>();
        for (Cell cell : allCells()) {
            if (cell.getCol() >= atCol && cell.getRow() >= startRow && cell.getRow() <= endRow) {
                moved.add(cell);
            }
        }
        relocate(moved, 0, count);
    }

    private void relocate(List<Cell> moved, int rowShift, int colShift) {
        // Every moved cell leaves its old place before any is put back. Otherwise, with count 1,
        // the cell from row 3 would land on row 4 and be overwritten or removed with the cell
        // still there.
        for (Cell cell : moved) {
            rows.get(cell.getRow()).remove(cell.getCol());
        }
        for (Cell cell : moved) {
            int r = cell.getRow() + rowShift;
            int c = cell.getCol() + colShift;
            cell.moveTo(r, c);
            rows.computeIfAbsent(r, k -> new TreeMap<>()).put(c, cell);
            maxRowCount = Math.max(maxRowCount, r + 1);
            maxColumnCount = Math.max(maxColumnCount, c + 1);
        }
        // Rows left with no cells are dropped, so rows holds only rows that have a cell.
        rows.values().removeIf(Map::isEmpty);
    }

    private List<Cell> allCells() {
        List<Cell> cells = new ArrayList<>();
        for (TreeMap<Integer, Cell> row : rows.values()) {
            cells.addAll(row.values());
        }
        return cells;
    }
}
