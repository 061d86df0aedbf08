/*
 * Locates a sheet's template region and derives a formula area from it whose size follows two
 * float counts. The constructor reads the start cell from the sheet's user objects and the head
 * length from its dimension setting. It places the formula area just past the head, with the head
 * spanning columns when floats run along rows and spanning rows otherwise. resetFloatCount
 * stretches the area, and until it is called the area covers only its start cell, which the
 * containment checks and the three RangeModel builders all read.
 */
package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 功能描述：底稿位置信息
 */
public class PositionInfo {
    /**
     * When true, the head spans columns and the formula area starts one row below startRow; when
     * false, the axes swap.
     */
    private final boolean isFloatRow;
    private final int startRow;
    private final int startCol;
    private int endRow;
    private int endCol;
    private int formulaStartRow;
    private int formulaStartCol;
    private int formulaEndRow;
    private int formulaEndCol;
    private int maxExtendFloatCount;
    private int maxInvFloatCount;

    public PositionInfo(Sheet sheet, boolean isFloatRow) {
        this.isFloatRow = isFloatRow;
        // Both user objects must be Integers, because a missing one makes the unboxing throw a
        // NullPointerException.
        this.startRow = (Integer) sheet.getUserObject("startRow");
        this.startCol = (Integer) sheet.getUserObject("startCol");
        this.endRow = sheet.getMaxRowCount();
        this.endCol = sheet.getMaxColumnCount();
        int sheetHeadLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0"));
        // For example, with startRow 2, startCol 0 and head length 3, float rows give a formula
        // start of (3, 3), and otherwise it is (5, 1).
        if(isFloatRow){
            this.formulaStartRow = startRow + 1;
            this.formulaStartCol = startCol + sheetHeadLength;
        }else{
            this.formulaStartRow = startRow + sheetHeadLength;
            this.formulaStartCol = startCol + 1;
        }
        // The area begins as a single cell and is widened by resetFloatCount.
        this.formulaEndRow = formulaStartRow;
        this.formulaEndCol = formulaStartCol;
    }

    public boolean isFixHeadarea(Cell cell){
        if (isFloatRow) {
            // The head runs from startCol up to but not including formulaStartCol, over rows
            // startRow to formulaEndRow; the other branch mirrors this with rows and columns
            // swapped.
            return cell.getCol() >= startCol && cell.getCol() < formulaStartCol && cell.getRow() >= startRow && cell.getRow() <= formulaEndRow;
        } else {
            return cell.getRow() >= startRow && cell.getRow() < formulaStartRow && cell.getCol() >= startCol && cell.getCol() <= formulaEndCol;
        }
    }

    public void resetFloatCount(int maxExtendFloatCount, int maxInvFloatCount) {
        this.maxExtendFloatCount = maxExtendFloatCount;
        this.maxInvFloatCount = maxInvFloatCount;
        if (isFloatRow) {
            // With float rows, the inv count sets the height and the extend count sets the width:
            // a start of (3, 3) with extend 4 and inv 5 gives end row 7 and end column 6. A count
            // of zero puts the end one before the start, so isFormulaFloatArea then matches
            // nothing on that axis.
            formulaEndRow = formulaStartRow + maxInvFloatCount - 1;
            formulaEndCol = formulaStartCol + maxExtendFloatCount - 1;
        } else {
            formulaEndRow = formulaStartRow + maxExtendFloatCount - 1;
            formulaEndCol = formulaStartCol + maxInvFloatCount - 1;
        }
    }

    public boolean isFormulaFloatArea(int row, int col) {
        return row >= formulaStartRow && row <= formulaEndRow && col >= formulaStartCol && col <= formulaEndCol;
    }

    public RangeModel getFloatFormulaRangeModel(int floatIndex) {
        int x_start,x_end,y_start,y_end;
        // With float rows, the float index fills the first pair of RangeModel arguments and the
        // formula rows fill the second; otherwise the formula columns fill the first pair and the
        // index fills the second.
        if (isFloatRow()) {
            x_start = floatIndex;
            x_end = floatIndex;
            y_start = formulaStartRow;
            y_end = formulaEndRow;
        } else {
            x_start = formulaStartCol;
            x_end = formulaEndCol;
            y_start = floatIndex;
            y_end = floatIndex;
        }
        return new RangeModel(x_start, x_end, y_start, y_end);
    }
    public RangeModel getNoFloatRangeModel(int floatIndex) {
        int x_start,x_end,y_start,y_end;
        if(isFloatRow()){
            x_start = floatIndex;
            x_end = floatIndex;
            // Covers the cells past the formula area, out to endRow or endCol.
            y_start = formulaEndRow + 1;
            y_end = endRow;
        }else{
            x_start = formulaEndCol + 1;
            x_end = endCol;
            y_start = floatIndex;
            y_end = floatIndex;
        }
        return new RangeModel(x_start,x_end,y_start,y_end);
    }
    public RangeModel getNoFloatLeftRangeModel(int floatIndex){
        int x_start,x_end,y_start,y_end;
        if(isFloatRow()){
            x_start = floatIndex;
            x_end = floatIndex;
            // Covers the cells from 0 to startRow or startCol, before the template region.
            y_start = 0;
            y_end = startRow;
        }else{
            x_start = 0;
            x_end = startCol;
            y_start = floatIndex;
            y_end = floatIndex;
        }
        return new RangeModel(x_start,x_end,y_start,y_end);
    }
    public int maxExtendFloatCount(){
        return this.maxExtendFloatCount;
    }

    public int maxInvFloatCount(){
        return this.maxInvFloatCount;
    }


    public boolean isFloatRow() {
        return isFloatRow;
    }

    public int startRow() {
        return startRow;
    }

    public int startCol() {
        return startCol;
    }

    public int formulaStartRow() {
        return formulaStartRow;
    }

    public int formulaStartCol() {
        return formulaStartCol;
    }

    public int endRow() {
        return endRow;
    }

    public int endCol() {
        return endCol;
    }

    /**
     * Replaces the sheet's maximum count that the constructor read.
     */
    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }
}
