package kd.fi.bcm.spread.datacollect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Start;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** Report sheet calculation - sheet formulas with cell and area references, numeric formulas by data unit, cells written back to the sheet json. */
class SheetCalculateTest {

    /** The calculators the formulas below run with (FormulaEnum names them, instantiated by reflection). */
    static final String[] CALCULATORS = {"kd.fi.bcm.business.formula.calculate.ReferenceCalculate",
            "kd.fi.bcm.business.formula.calculate.excelformula.ExcelFunctionCalculate"};

    /**
     * Only model M1 is booted. The sheets here need no dimensions, members or formula registers.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}]}}";

    @Test
    void sheetFormulasAreCalculatedAndWrittenBack() {
        Start.boot(DATA);
        SpreadManager sm = new SpreadManager();
        Sheet sheet = sm.getBook().addSheet("Sheet1");
        // Data unit 2 scales a purely numeric formula by 10^2: "5" becomes 500. Computed formulas
        // are not scaled: =(10+20)*2-10 stays 50.
        sheet.putUserObject("dataunit", 2);
        sheet.getCell(0, 0, true).setValue(new BigDecimal("10"));
        sheet.getCell(2, 0, true).setFormula("=(10+20)*2-10");
        sheet.getCell(3, 0, true).setFormula("5");
        // cell references and areas take the values of the referenced cells
        sheet.getCell(1, 0, true).setValue(new BigDecimal("2.5"));
        sheet.getCell(0, 1, true).setFormula("=A1+A2*2");
        sheet.getCell(1, 1, true).setFormula("=SUM(A1:A2)-$A$2");
        // With A1 = 10 and A2 = 2.5, B1 = 10 + 2.5*2 = 15 and B2 = 12.5 - 2.5 = 10. A3 is 50 and
        // A4 is 500. A4 is missing from the returned list because its numeric formula never
        // reaches the engine.
        List<String> calculated = ReportCalculateHelper.calculateSheet(sheet,
                new CalContext("M1", "E1", "FY2023", "M_M01", "S1", "CNY"));
        // a numeric formula is scaled by the data unit and not sent to the engine
        assertEquals(Arrays.asList("B1", "B2", "A3"), calculated);
        assertEquals(0, new BigDecimal("15").compareTo(new BigDecimal(sheet.getCell(0, 1).getValue().toString())));
        assertEquals(0, new BigDecimal("10").compareTo(new BigDecimal(sheet.getCell(1, 1).getValue().toString())));
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(sheet.getCell(2, 0).getValue().toString())));
        assertEquals(0, new BigDecimal("500").compareTo(new BigDecimal(sheet.getCell(3, 0).getValue().toString())));

        // the sheet json takes the plain formulas and lock marks of the cells, its values reset
        Cell locked = new Cell(1, 1);
        locked.setUserObject("locked", true);
        locked.setLock(true);
        // a formula calling a registered formula (not a spreadsheet function) stays out of the sheet json
        Cell collected = new Cell(4, 0);
        collected.setFormula("=ADJ(\"A.1001\")+SUM(A1:A2)");
        List<Cell> cells = new ArrayList<>(Arrays.asList(sheet.getCell(2, 0), sheet.getCell(1, 1), locked, collected));
        // Row 2, column 0 starts with value 7. After writing it must hold the formula and value 0.
        String json = "{\"sheets\":{\"Sheet1\":{\"data\":{\"dataTable\":{\"2\":{\"0\":{\"value\":7}}}}}}}";
        String written = SpecialCalLogic.dealSpreadJson(cells, "Sheet1", json);
        // The written json is compressed and marked with a "base64" prefix, so it is uncompressed
        // before parsing.
        assertTrue(written.startsWith("base64"));
        JSONObject table = JSON.parseObject(JsonSerializerUtil.uncompress(written)).getJSONObject("sheets")
                .getJSONObject("Sheet1").getJSONObject("data").getJSONObject("dataTable");
        assertEquals("=(10+20)*2-10", table.getJSONObject("2").getJSONObject("0").getString("formula"));
        assertEquals(0, table.getJSONObject("2").getJSONObject("0").getIntValue("value"));
        assertEquals(Boolean.TRUE, table.getJSONObject("1").getJSONObject("1").getBoolean("locked"));
        assertEquals("=SUM(A1:A2)-$A$2", table.getJSONObject("1").getJSONObject("1").getString("formula"));
        // Row 4 holds only the ADJ cell, so the whole row is absent.
        assertNull(table.getJSONObject("4"));
    }

    @Test
    void aReferenceToAFormulaCellTakesThatCellsResult() {
        Start.boot(DATA);
        Sheet sheet = new SpreadManager().getBook().addSheet("Sheet1");
        sheet.putUserObject("dataunit", 0);
        // A1 = 700, A2 = 700 - 660 = 40, A3 = 40 + 700 = 740, and A4 = 740 - 80 = 660. Each
        // depends on cells defined above it.
        sheet.getCell(0, 0, true).setFormula("=10*70");
        sheet.getCell(1, 0, true).setFormula("=A1-660");
        sheet.getCell(2, 0, true).setFormula("=A2+A1");
        sheet.getCell(3, 0, true).setFormula("=SUM(A1:A2)-A2*2");
        ReportCalculateHelper.calculateSheet(sheet, new CalContext("M1", "E1", "FY2023", "M_M01", "S1", "CNY"));
        // the referenced cells are calculated first, whatever order their formulas were pooled in
        assertEquals(0, new BigDecimal("40").compareTo(new BigDecimal(sheet.getCell(1, 0).getValue().toString())));
        assertEquals(0, new BigDecimal("740").compareTo(new BigDecimal(sheet.getCell(2, 0).getValue().toString())));
        assertEquals(0, new BigDecimal("660").compareTo(new BigDecimal(sheet.getCell(3, 0).getValue().toString())));
    }
}
