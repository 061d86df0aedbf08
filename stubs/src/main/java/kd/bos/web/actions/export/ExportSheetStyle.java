// Stand-in for the host platform's ExportSheetStyle: the cell styles of an export sheet (the
// header rows bold, the data rows plain text).
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {

    private final CellStyle headerStyle;
    private final CellStyle dataStyle;

    public ExportSheetStyle(Workbook wb) {
        headerStyle = wb.createCellStyle();
        Font bold = wb.createFont();
        bold.setBold(true);
        headerStyle.setFont(bold);
        dataStyle = wb.createCellStyle();
        dataStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
    }

    public CellStyle getHeaderStyle() {
        return headerStyle;
    }

    public CellStyle getDataStyle() {
        return dataStyle;
    }
}
