// Stand-in for the host platform's event of packing a cell of a list for display: the column, the
// row and the value shown, which plugins may replace.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {

    private final Object source;
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        this.source = source;
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public Object getSource() {
        return source;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
