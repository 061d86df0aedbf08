/*
 * Boots a model with one Entity member and two default-value rows for menu rpt: one created by the
 * context user 1001, and a bare one created by user 1002. It exports through
 * DimDefaultValueExportStrategy into template 5 (T1), downloads the workbook from the returned
 * URL, and checks the field-key row and the single data row. A context built without a strategy
 * exports nothing and returns null.
 */
package kd.fi.bcm.business.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Start;
import kd.fi.bcm.business.export.strategy.DimDefaultValueExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;

/** An Excel export written in the layout of the form's import template. */
class ExportStrategyTest {

    /**
     * The second default row belongs to creator 1002 and has no number or value; only the first
     * should appear in the export.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
            + "\"bcm_dimension\":[{\"id\":11,\"number\":\"Entity\",\"name\":\"Org\",\"model\":1,\"shortnumber\":\"E\",\"membermodel\":\"bcm_entitymembertree\"}],"
            + "\"bcm_entitymembertree\":[{\"id\":101,\"number\":\"E01\",\"name\":\"Org1\",\"longnumber\":\"E!E01\",\"model\":1,\"dimension\":11}],"
            + "\"bos_importtemplate\":[{\"id\":5,\"number\":\"T1\",\"name\":\"DefaultValues\"}],"
            + "\"bcm_defaultvalue\":[{\"model\":1,\"dimension\":\"Entity\",\"usedinmenu\":\"rpt\",\"defaultnumber\":\"E01\",\"defaultvalue\":\"Org1\","
            + "\"defaultvalueid\":\"101\",\"creatorid\":1001},"
            + "{\"model\":1,\"dimension\":\"Entity\",\"usedinmenu\":\"rpt\",\"defaultvalueid\":\"101\",\"creatorid\":1002}]}}";

    /**
     * Downloads the workbook at the URL and returns the first sheet as rows of cell strings. POI's
     * iterators visit only physically present rows and cells, so indexes count stored rows, not
     * sheet positions. getStringCellValue throws for numeric cells, so every cell is expected to
     * hold text.
     */
    private static List<List<String>> rows(String url) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        // try-with-resources closes both the workbook and the stream, even if an assertion or read
        // fails.
        try (InputStream in = new URL(url).openStream(); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    cells.add(cell.getStringCellValue());
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    @Test
    void defaultValuesOfTheUserAreExported() throws Exception {
        Start.boot(DATA);
        Map<String, Object> params = new HashMap<>();
        // useDinMenu rpt selects default rows whose usedinmenu is rpt.
        params.put("modelId", 1L);
        params.put("useDinMenu", "rpt");
        ExportExecuteStrategyContext context = new ExportExecuteStrategyContext(new DimDefaultValueExportStrategy());
        // Arguments are the app "bcm", template id 5 from bos_importtemplate, and the form ids.
        // The return value is a URL to the written file.
        String url = context.export("bcm", 5L, "bcm_defaultvalue_imp", "bcm_defaultvalue_imp", params);
        List<List<String>> rows = rows(url);
        // Row 1 holds the template's field keys in column order.
        assertEquals("[dimensionnum, dimensionname, usedinmenu, defaultnumber, defaultvalue, longnumber]", rows.get(1).toString());
        // one row: the other user's default is not exported
        assertEquals(5, rows.size());
        // The dimension name Org and the long number E!E01 are filled from the dimension and
        // member, not from the default row.
        assertEquals("[Entity, Org, rpt, E01, Org1, E!E01]", rows.get(4).toString());

        // without a strategy there is nothing to export
        assertNull(new ExportExecuteStrategyContext().export("bcm", 5L, "bcm_defaultvalue_imp", "bcm_defaultvalue_imp", params));
    }
}
