/*
 * Checks MultiAreaPositionsManager together with the range and position helpers it relies on:
 * A1-style parsing in RangeModel, shifting with getLeft_UpOne, and how a floated dimension names
 * its position. The main scenario builds one SpreadManager with a fixed area A1:C2 and a floating
 * area A3:C5. It looks areas up by several keys, puts account members into the header cells of
 * rows 3 and 4, and then records deleted floating values. Finally it removes the floating area.
 */
package kd.fi.bcm.spread.domain.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.Tuple;

class MultiAreaPositionsManagerTest {

    @Test
    void a1RangesParseToZeroBasedColumnsAndRows() {
        // Traced: column B is index 1 and D is 3, and rows 2 and 5 become 1 and 4, so the range
        // spans 4 rows and 3 columns.
        RangeModel r = new RangeModel("B2:D5");
        assertEquals(1, r.getX_start());
        assertEquals(3, r.getX_end());
        assertEquals(1, r.getY_start());
        assertEquals(4, r.getY_end());
        assertEquals(4, r.getRowSize().intValue());
        assertEquals(3, r.getColSize().intValue());
        assertEquals("B2:D5", r.toString());

        // AA is column 26 because A to Z are 0 to 25; lower case is accepted and printed upper
        // case, and a single cell's area string repeats the cell as a range.
        RangeModel single = new RangeModel("aa10");
        assertEquals(26, single.getX_start());
        assertEquals(9, single.getY_end());
        assertEquals("AA10", single.toString());
        assertEquals("AA10:AA10", single.getAreaRangeStr());

        // Cell takes the row first: (4, 3) is D5, the last cell of B2:D5, while (5, 3) is row 6
        // and falls outside.
        Cell inside = new Cell(4, 3);
        Cell outside = new Cell(5, 3);
        assertTrue(r.checkIsInArea(inside));
        assertFalse(r.checkIsInArea(outside));
        assertTrue(new RangeModel("C3:C4").checkIsInArea(r));

        // A bare row number, a missing start cell, and letters with no row each fail parsing.
        assertThrows(IllegalArgumentException.class, () -> new RangeModel("12"));
        assertThrows(IllegalArgumentException.class, () -> new RangeModel(":B2"));
        assertThrows(IllegalArgumentException.class, () -> new RangeModel("AB"));
    }

    @Test
    void leftUpShiftTakesTheRowOffsetFromRowsAndTheColumnOffsetFromColumns() {
        // C5 shifted by 2 and 0 gives C3, and C3:E4 shifted by 2 and 1 gives B1:D2, so the first
        // argument moves rows up and the second moves columns left.
        assertEquals("C3", new RangeModel("C5").getLeft_UpOne(2, 0));
        assertEquals("B1:D2", new RangeModel("C3:E4").getLeft_UpOne(2, 1));
    }

    @Test
    void anUnrestrictedFloatedDimensionNamesNoPosition() {
        BasePointInfo basePoint = new BasePointInfo("A3:C5", BasePointInfo.DIRECT_V);
        BasePointInnerLineInfo line = new BasePointInnerLineInfo(basePoint, new Dimension("Account", "Account", "A"), true);
        // Before an offset is set, the position is empty; setOffset(1) then gives B, one column
        // past A, where the area starts.
        assertEquals("", line.explainFloatPosition());
        line.setOffset(1);
        assertEquals("B", line.explainFloatPosition());
    }

    @Test
    void areasAreFoundByRangeAndDeletedFloatValuesSkipRowsStillOnTheSheet() {
        SpreadManager sm = new SpreadManager();
        Sheet sheet = sm.getBook().addSheet("Sheet1");
        MultiAreaPositionsManager areas = sm.getAreaManager();

        Dimension account = new Dimension("Account", "Account", "A");
        Dimension period = new Dimension("Period", "Period", "P");
        RowDimDomain rows = new RowDimDomain();
        rows.addDimension(account);
        ColumnDimDomain cols = new ColumnDimDomain();
        cols.addDimension(period);

        PositionInfo fixed = new PositionInfo("A1", "A1:C2");
        PositionInfo floating = new PositionInfo("A3", "A3:C5");
        BasePointInfo basePoint = new BasePointInfo("A3:C5", BasePointInfo.DIRECT_V);
        floating.addBasePoint(basePoint);
        // The fixed area gets empty domains; only the floating area carries the Account rows and
        // Period columns.
        areas.addArea(fixed, new RowDimDomain(), new ColumnDimDomain());
        areas.addArea(floating, rows, cols);

        assertEquals(2, areas.getPositionSize());
        // A lookup by range alone finds the area, but findPositionInfo needs the start cell and
        // the range to match together. An equal new PositionInfo still finds the stored instance.
        assertSame(floating, areas.searchStorePositionInfo("A3:C5"));
        assertSame(fixed, areas.findPositionInfo("A1", "A1:C2"));
        assertNull(areas.findPositionInfo("A1", "A3:C5"));
        assertSame(floating, areas.searchStorePositionInfo(new PositionInfo("A3", "A3:C5")));
        assertSame(rows, areas.getRowDimDoman(floating));
        assertSame(cols, areas.getColDimDomain(new PositionInfo("A3", "A3:C5")));

        // the floating rows: row 3 holds account a1, row 4 account a2 (header cells in column A)
        account.addMember(setRowMember(sheet, 2, account, "a1"));
        account.addMember(setRowMember(sheet, 3, account, "a2"));

        // a deleted cross whose row is still on the sheet is not recorded when updating
        areas.putDynaDelVal(floating, new String[] {"a1", "P1"}, null, true);
        // Nothing has been stored for the area yet, so the getter gives null rather than an empty
        // set.
        assertNull(areas.getDelDynaValsByPos(floating));
        // one that is no longer there is recorded
        areas.putDynaDelVal(floating, new String[] {"a9", "P1"}, null, true);
        Set<Tuple<String[], Object>> deleted = areas.getDelDynaValsByPos(floating);
        assertEquals(1, deleted.size());
        assertEquals("a9", deleted.iterator().next().k[0]);
        // a value set (not an update) is always recorded
        areas.putDynaDelVal(floating, new String[] {"a1", "P1"}, 100, false);
        assertEquals(2, areas.getDelDynaValsByPos(floating).size());
        areas.clearDynaDelVals();
        assertNull(areas.getDelDynaValsByPos(floating));

        assertSame(rows, areas.getFirstAreaRowDimDomain());
        // removeArea returns a pair whose first element is the removed row domain; with only the
        // fixed area left, whose row domain is empty, getFirstAreaRowDimDomain gives null.
        assertEquals(rows, areas.removeArea(new PositionInfo("A3", "A3:C5")).k);
        assertEquals(1, areas.getPositionSize());
        assertNull(areas.getFirstAreaRowDimDomain());
    }

    private static IDimMember setRowMember(Sheet sheet, int row, Dimension dim, String number) {
        // The member is stored as a one-element list under Cell.KEY_MEMBER in column 0 of the
        // zero-based row; its id is 0 and its number doubles as its name.
        List<IDimMember> members = new ArrayList<>(1);
        members.add(new DimMember(0L, number, number, dim));
        sheet.getCell(row, 0).setUserObject(Cell.KEY_MEMBER, members);
        return members.get(0);
    }
}
