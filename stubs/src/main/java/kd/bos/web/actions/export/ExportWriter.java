// Stand-in for the host platform's ExportWriter: writes an import/export sheet as the platform
// lays it out. writeHeader fills rows 0 to 3 (the form key, the field keys, the column titles, the
// descriptions of spread columns); writeData writes one bill from a row on: its fields in the
// format's columns (a referenced object as the values of its DataKey, joined by " # "; a spread
// field in its columns by their dotted keys) and its entries (the formats in next) one row each,
// after the bill's own columns; it answers how many rows it used.
package kd.bos.web.actions.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportWriter {

    private ExportWriter() {
    }

    /** The columns of the format (and its entries after): field key and title. */
    private static List<String[]> columns(ExportWriterFormat format, String prefix) {
        List<String[]> columns = new ArrayList<>();
        for (String field : format.fields) {
            List<String> flex = format.flexColumn.get(field);
            if (flex != null && !flex.isEmpty()) {
                List<String> titles = format.flexColumnDisplay.get(field);
                for (int i = 0; i < flex.size(); i++) {
                    columns.add(new String[] {prefix + flex.get(i), titles != null && i < titles.size() ? titles.get(i) : flex.get(i), field});
                }
            } else {
                Map<String, Object> p = format.properties.get(field);
                Object title = p == null ? null : p.get("DisplayName");
                columns.add(new String[] {prefix + field, title == null ? field : title.toString(), field});
            }
        }
        for (ExportWriterFormat entry : format.next) {
            columns.addAll(columns(entry, entry.name + "."));
        }
        return columns;
    }

    public static void writeHeader(Workbook wb, Sheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        if (format == null) {
            return;
        }
        List<String[]> columns = columns(format, "");
        cell(sheet, 0, 0, format.name, styles.getHeaderStyle());
        for (int c = 0; c < columns.size(); c++) {
            cell(sheet, 1, c, columns.get(c)[0], styles.getHeaderStyle());
            cell(sheet, 2, c, columns.get(c)[1], styles.getHeaderStyle());
            List<String> desc = format.flexColumnDesc.get(columns.get(c)[2]);
            cell(sheet, 3, c, desc == null || desc.isEmpty() ? "" : String.join(",", desc), styles.getHeaderStyle());
        }
    }

    /**
     * Writes the bill from the row on. With isTemplate nothing is written (a template carries only
     * its header); with hideZero a zero amount is left blank. Answers the rows used.
     */
    public static int writeData(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONObject bill, int rowIndex, ExportWriterFormat format,
            boolean isTemplate, String fileName, boolean hideZero) {
        if (format == null || bill == null || isTemplate) {
            return 0;
        }
        int col = writeFields(sheet, styles, bill, rowIndex, 0, format, hideZero);
        int rows = 1;
        for (ExportWriterFormat entry : format.next) {
            JSONArray entryRows = bill.getJSONArray(entry.name);
            int width = columns(entry, "").size();
            if (entryRows != null) {
                for (int i = 0; i < entryRows.size(); i++) {
                    writeFields(sheet, styles, entryRows.getJSONObject(i), rowIndex + i, col, entry, hideZero);
                }
                rows = Math.max(rows, entryRows.size());
            }
            col += width;
        }
        return rows;
    }

    private static int writeFields(Sheet sheet, ExportSheetStyle styles, JSONObject bill, int rowIndex, int col, ExportWriterFormat format,
            boolean hideZero) {
        for (String field : format.fields) {
            List<String> flex = format.flexColumn.get(field);
            if (flex != null && !flex.isEmpty()) {
                for (String key : flex) {
                    cell(sheet, rowIndex, col++, text(path(bill, key), null, hideZero), styles.getDataStyle());
                }
            } else {
                Map<String, Object> p = format.properties.get(field);
                cell(sheet, rowIndex, col++, text(bill.get(field), p == null ? null : p.get("DataKey"), hideZero), styles.getDataStyle());
            }
        }
        return col;
    }

    private static Object path(JSONObject bill, String key) {
        Object v = bill;
        for (String part : key.split("\\.")) {
            if (!(v instanceof JSONObject)) {
                return null;
            }
            v = ((JSONObject) v).get(part);
        }
        return v;
    }

    private static String text(Object value, Object dataKey, boolean hideZero) {
        if (value == null) {
            return "";
        }
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            List<String> parts = new ArrayList<>();
            if (dataKey instanceof JSONArray) {
                for (Object k : (JSONArray) dataKey) {
                    Object v = path(ref, String.valueOf(k));
                    if (v != null) {
                        parts.add(String.valueOf(v));
                    }
                }
            } else if (ref.get("number") != null) {
                parts.add(ref.getString("number"));
            }
            return String.join(" # ", parts);
        }
        if (value instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) value;
            return hideZero && d.signum() == 0 ? "" : d.toPlainString();
        }
        if (value instanceof JSONArray) {
            List<String> parts = new ArrayList<>();
            for (Object o : (JSONArray) value) {
                parts.add(text(o, dataKey, hideZero));
            }
            return String.join(",", parts);
        }
        return String.valueOf(value);
    }

    private static void cell(Sheet sheet, int row, int col, String text, CellStyle style) {
        Row r = sheet.getRow(row);
        if (r == null) {
            r = sheet.createRow(row);
        }
        Cell c = r.createCell(col);
        c.setCellValue(text);
        c.setCellStyle(style);
    }
}
