/*
 * Holds the rows of an extended-data query in an array and walks them with a 1-based cursor, much
 * like a JDBC result set. One of the populate methods must run first. Each builds column metadata
 * from the query info's dimension and extension select lists, then fills the row array and records
 * its length in numRows. The typed getters read the row under the cursor, so a caller moves it
 * with next() before reading. iteratorRows does that walk for a consumer and leaves the cursor
 * before the first row.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.Row;
import kd.fi.bcm.business.extdata.ExtDataQueryFactory;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.IExtQueryService;
import kd.fi.bcm.business.extdata.sql.exception.EDQueryException;

public class EDResultSet implements IEDResultSet{
    /**
     * Cursor 0 means before the first row, 1 to numRows point at rows[cursorPos - 1], and numRows
     * + 1 means after the last row.
     */
    private int cursorPos = 0;
    private int numRows = 0;
    private EDRow[] rows;
    private EDResultSetMetaData metaData;

    /**
     * Push the cursor down a row from its current position. next() returns false
     * if there are no more rows in the result set.
     *
     * @return boolean indicating if there are more rows.
     */
    @Override
    public boolean next() {
        if(cursorPos < 0 || cursorPos > numRows+1){
            throw new EDQueryException("Invalid Cursor position");
        }
        return internalNext();
    }

    /**
     * Steps the cursor one place until it passes the last row. With numRows = 2, calls move it 0→1
     * (true), 1→2 (true) and 2→3 (false). Further calls match neither branch, so the cursor stays
     * at 3 and false is returned.
     */
    private boolean internalNext() {
        boolean flag = false;
        if (cursorPos < numRows) {
            cursorPos++;
            flag = true;
        } else if (cursorPos == numRows) {
            cursorPos++;
            flag = false;
        }
        return flag;
    }

    /**
     * Moves the cursor to the BEFORE the first row in this ResultSet object.
     */
    @Override
    public void beforeFirst() {
        cursorPos = 0;
    }

    @Override
    public int getFetchSize() {
        // Counts the array, not numRows, so after close() it reports 0.
        return rows == null ? 0 : rows.length;
    }

    /**
     * Both position checks require numRows > 0, so on an empty result set no position is rejected
     * here.
     */
    protected void checkCursor() {
        if (isAfterLast() || isBeforeFirst()) {
            throw new EDQueryException("Invalid cursor position");
        }
    }

    private boolean isAfterLast() {
        return cursorPos == numRows+1 && numRows > 0;
    }

    private boolean isBeforeFirst() {
        return cursorPos == 0 && numRows > 0;
    }

    @Override
    public String getString(String colName) {
        checkCursor();
        return getRow().getString(colName);
    }

    @Override
    public Date getDate(String colName) {
        checkCursor();
        return getRow().getDate(colName);
    }

    @Override
    public BigDecimal getBigDecimal(String colName) {
        checkCursor();
        return getRow().getBigDecimal(colName);
    }

    @Override
    public Object getOriginalValue(String colName) {
        checkCursor();
        return getRow().getOriginalValue(colName);
    }

    /**
     * Retrieves row.
     */
    @Override
    public EDRow getRow() {
        // The cursor is 1-based, hence the minus one; this method does no cursor check of its own.
        return rows[cursorPos - 1];
    }

    public EDRow[] getRows() {
        return rows;
    }

    public void setRows(EDRow[] rows) {
        this.rows = rows;
    }

    /**
     * Closes resultset.
     */
    @Override
    public void close() {
        // Only the array is dropped; numRows and the cursor keep their values.
        rows = null;
    }

    /**
     * Returns the metadata of this result set.
     *
     * @return metadata of the resultset.
     */
    @Override
    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    /**
     * Returns whether resultset is empty or not.
     */
    @Override
    public boolean isEmpty() {
        if (rows == null || rows.length == 0) {
            return true;
        }
        return false;
    }

    /**
     * Populate the result set object that implements the IEDResultSet.
     */
    @Override
    public void populate(EdQueryComInfo edQueryComInfo) {
        setMetaData(edQueryComInfo);
        IExtQueryService extDataQueryService = ExtDataQueryFactory.getQueryService(edQueryComInfo);
        // The factory picks the service from the query info, and it fills rows against the
        // metadata just built, so setMetaData must run first.
        rows = extDataQueryService.populate(metaData, edQueryComInfo);
        numRows = rows.length;
    }

    public void populate(List<Row> dynamicObjects, EdQueryComInfo edCommandInfo) {
        setMetaData(edCommandInfo);
        // Fills rows from caller-supplied rows instead of querying, handing the metadata to the
        // service before fillRows.
        ExtDataQueryService extDataQueryService = new ExtDataQueryService();
        extDataQueryService.setMetaData(metaData);
        rows = extDataQueryService.fillRows(dynamicObjects, edCommandInfo);
        numRows = rows.length;
    }

    public void iteratorRows(Consumer<EDRow> consumer){
        // Resets before and after the walk, so the caller's cursor position is lost and the cursor
        // ends before the first row.
        beforeFirst();
        while(next()){
            consumer.accept(getRow());
        }
        beforeFirst();
    }

    private void setMetaData(EdQueryComInfo edQueryComInfo) {
        metaData = new EDResultSetMetaData();
        String[] dimselects = edQueryComInfo.getDimselects();
        String[] extselects = edQueryComInfo.getExtselects();
        // Dimension columns are added before extension columns, which fixes the column order in
        // the metadata; both select arrays must be non-null.
        Arrays.stream(dimselects).forEach(colName->metaData.addColumnMeta(colName));
        Arrays.stream(extselects).forEach(colName->metaData.addColumnMeta(colName));
    }
}
