package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Finds the head cells of a cell of an elimination paper. The head starts at the sheet's
 * startRow/startCol: when relations float down rows, each relation's row holds at the start column
 * its relation type and at the last three head columns the merge organisation, the shareholder and
 * the invested company, and the start row holds each column's account; when they float across
 * columns rows and columns swap.
 */
public class InvPaperSheetIteratorService {

    /**
     * Receives the head cells of a cell: relation type, merge organisation, shareholder, invested
     * company and account.
     */
    @FunctionalInterface
    public interface HeadCellsConsumer {
        void accept(Cell rltCell, Cell orgCell, Cell shareholderCell, Cell investedCell, Cell accCell);
    }

    private final Sheet sheet;
    private final boolean floatRow;
    private final int startRow;
    private final int startCol;
    private final int headLength;

    public InvPaperSheetIteratorService(Sheet sheet, String spreadType) {
        this.sheet = sheet;
        this.floatRow = InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
        // Both values are unboxed, so a sheet lacking startRow or startCol throws
        // NullPointerException here.
        this.startRow = (Integer) sheet.getUserObject("startRow");
        this.startCol = (Integer) sheet.getUserObject("startCol");
        this.headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject("dimSetting_V2.0"));
    }

    /**
     * Hands the head cells of the cell at (row, col) to the consumer (cells are made when the sheet
     * has none there).
     */
    public void findHeadCells(int row, int col, HeadCellsConsumer consumer) {
        // The last three head positions hold organisation, shareholder and invested company. With
        // startCol 0 and headLength 5, the relation type is at column 0 and those three at columns
        // 2, 3 and 4. The account is at startRow in the cell's column.
        if (floatRow) {
            consumer.accept(sheet.getCell(row, startCol),
                    sheet.getCell(row, startCol + headLength - 3),
                    sheet.getCell(row, startCol + headLength - 2),
                    sheet.getCell(row, startCol + headLength - 1),
                    sheet.getCell(startRow, col));
        } else {
            // The same layout is turned: head rows at the cell's column, the account at startCol
            // in the cell's row.
            consumer.accept(sheet.getCell(startRow, col),
                    sheet.getCell(startRow + headLength - 3, col),
                    sheet.getCell(startRow + headLength - 2, col),
                    sheet.getCell(startRow + headLength - 1, col),
                    sheet.getCell(row, startCol));
        }
    }
}
