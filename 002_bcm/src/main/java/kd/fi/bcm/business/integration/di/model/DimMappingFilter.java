package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions one member mapping of a data-integration scheme puts on the source data, in their
 * order; none until one is added.
 */
public class DimMappingFilter {

    private List<CellFilterInfo> cellInfo;

    public void addCellInfo(CellFilterInfo info) {
        // The list is made on the first add, so getCellInfo answers null until then; isEmpty
        // covers both null and an empty list.
        if (cellInfo == null) {
            cellInfo = new ArrayList<>(4);
        }
        cellInfo.add(info);
    }

    /** The conditions; null when none was added. */
    public List<CellFilterInfo> getCellInfo() {
        return cellInfo;
    }

    public boolean isEmpty() {
        return cellInfo == null || cellInfo.isEmpty();
    }

    @Override
    public String toString() {
        return String.valueOf(cellInfo);
    }
}
