package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * A report as the program works on it: its book of sheets, the view's page, view-point and filter
 * dimensions, and the multidimensional areas of the sheet with their row and column dimensions.
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private Book book;
    private FilterView filter;
    private MultiAreaPositionsManager areaManager;

    public SpreadManager() {
        this.book = new Book();
        this.filter = new FilterView(new ViewPointDimDomain(), new PageDimDomain());
        // The area manager holds a back-reference to this report.
        this.areaManager = new MultiAreaPositionsManager(this);
    }

    public Book getBook() {
        return book;
    }

    public FilterView getFilter() {
        return filter;
    }

    public void setFilter(FilterView filter) {
        this.filter = filter;
    }

    public MultiAreaPositionsManager getAreaManager() {
        // The back-reference is set again on every read. A null manager is returned as null.
        if (areaManager != null) {
            areaManager.setSm(this);
        }
        return areaManager;
    }

    /** The areas, in the order of their start (top to bottom, then left to right). */
    private List<PositionInfo> orderedPositions() {
        // Sorting works on a copy, so the manager's own set is not reordered.
        List<PositionInfo> positions = new ArrayList<>(getAreaManager().getPostionInfoSet());
        // The range text is parsed again for every comparison. Ties on start row fall to start
        // column.
        positions.sort(Comparator.<PositionInfo>comparingInt(p -> new RangeModel(p.getAreaRange()).getY_start())
                .thenComparingInt(p -> new RangeModel(p.getAreaRange()).getX_start()));
        return positions;
    }

    /** The first area whose range holds the cell at row and col; null if none. */
    public PositionInfo getInAreaPositionByRow(int row, int col) {
        // When areas overlap, the one starting highest, then leftmost, wins.
        for (PositionInfo p : orderedPositions()) {
            RangeModel range = new RangeModel(p.getAreaRange());
            if (range.isRowInArea(row) && range.isColInArea(col)) {
                return p;
            }
        }
        return null;
    }

    /** The first extension-data area whose range holds the cell at row and col; null if none. */
    public PositionInfo getInAreaExtPositionByXY(int row, int col) {
        for (PositionInfo p : orderedPositions()) {
            RangeModel range = new RangeModel(p.getAreaRange());
            if (p.getExtendInfo() != null && range.isRowInArea(row) && range.isColInArea(col)) {
                return p;
            }
        }
        return null;
    }

    /** The first area that is not an extension-data area; null if none. */
    public PositionInfo getFirstUnExtendInfo() {
        for (PositionInfo p : orderedPositions()) {
            if (p.getExtendInfo() == null) {
                return p;
            }
        }
        return null;
    }

    /**
     * The header of an extension-data area: the column (or, for a horizontal area, the row) of
     * each field, fields in their order from the area's start, the org first when shown.
     */
    public Map<Integer, String> getExtHeadInfo(PositionInfo p) {
        Map<Integer, String> head = new LinkedHashMap<>(8);
        ExtendInfo ext = p.getExtendInfo();
        if (ext == null) {
            return head;
        }
        RangeModel range = new RangeModel(p.getAreaRange());
        // A horizontal area lists its fields down the rows from its start row; any other area
        // lists them across the columns from its start column. For example, a vertical area
        // starting at column 2 with fields [a, b] gives {2: a, 3: b}.
        int start = ext.isDirectHoriz() ? range.getY_start() : range.getX_start();
        List<String> cols = ext.getCols(true);
        for (int i = 0; i < cols.size(); i++) {
            head.put(start + i, cols.get(i));
        }
        return head;
    }

    /** The field of the extension-data area column (or, for a horizontal area, row) the cell lies in; null outside one. */
    public String getExtHeadCol2(int row, int col) {
        PositionInfo p = getInAreaExtPositionByXY(row, col);
        if (p == null) {
            return null;
        }
        // The key is the row for a horizontal area and the column otherwise. A cell beyond the
        // last field gives null.
        return getExtHeadInfo(p).get(p.getExtendInfo().isDirectHoriz() ? row : col);
    }

    /** The header entries of an extension-data area that are floating dimensions, the org among them. */
    public Map<Integer, String> getExtFloatDimInfoIncludeOrg(PositionInfo p) {
        Map<Integer, String> head = getExtHeadInfo(p);
        if (p.getExtendInfo() == null) {
            return head;
        }
        List<String> floatDims = p.getExtendInfo().getFloatDimNums();
        // Removing through the values view deletes whole entries and keeps the order of the rest.
        // The entity dimension stays even when it is not among the floating dimensions.
        head.values().removeIf(dim -> !floatDims.contains(dim) && !DimTypesEnum.ENTITY.getNumber().equals(dim));
        return head;
    }
}
