/*
 * Builds a one-line floating sheet in memory and floats it for two relations of the same holder.
 * It checks the copied head, the copied constant and the shifted formula, then checks the values
 * after calculation. The relations seeded at boot are what the ESP formula reads, so the ratio
 * cell differs per line while the constant-based double does not. Floating has to come before
 * calculation, because calculation works on the floated rows. The same template is reused by the
 * paper job test.
 */
package kd.fi.bcm.business.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.fi.bcm.business.invest.InvTestData;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * An investment sheet floats its template line once for each shareholding relation (the
 * relation in the head, the references moved with the line) and calculates each line's formulas
 * for its shareholder and invested company (the formulas are calculated by
 * kd.fi.bcm.business.formula.calculate.inv.EspCalculate and kd.fi.bcm.business.formula.calculate.ReferenceCalculate).
 */
class InvestSheetFormulaTest {

    /**
     * Equity and confirmed scale are equal, so relation 51 stands at 60 and relation 52 at 30.
     */
    private static String relation(int id, int holder, int investee, String scale) {
        return "{\"id\":" + id + ",\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"orgunit\":1001,\"shareholder\":" + holder
                + ",\"investeecompany\":" + investee + ",\"invrelatype\":\"1\",\"equvscale\":" + scale + ",\"confirmscale\":" + scale
                + ",\"minconfirmscale\":0,\"isdelete\":false}";
    }

    static final String DATA = InvTestData.model()
            .add("bcm_invrelatype", "{\"id\":501,\"number\":\"1\",\"name\":\"direct\",\"model\":1,\"categorized\":\"1\"}")
            .add("bcm_invrelation", relation(51, 8002, 1003, "60"))
            .add("bcm_invrelation", relation(52, 8002, 1004, "30"))
            .json();

    /** A sheet floating rows: head columns relation type, organisation, shareholder, invested company; a ratio, units and their double. */
    static SpreadManager template() {
        // Row 0 holds the captions in columns E to G and row 1 is the template line. Columns A to
        // D are left empty for the head that floating fills.
        SpreadManager sm = new SpreadManager();
        Sheet sheet = sm.getBook().addSheet("inv");
        sheet.putUserObject("startRow", 0);
        sheet.putUserObject("startCol", 0);
        sheet.putUserObject("dimSetting_V2.0", "[\"Account\"]");
        sheet.putUserObject("dataunit", 0);
        sheet.getCell(0, 4).setValue("ratio");
        sheet.getCell(0, 5).setValue("units");
        sheet.getCell(0, 6).setValue("double");
        // E2 is the ESP value times 100; for relation 51 at 60 per cent it becomes 60.
        sheet.getCell(1, 4).setFormula("ESP(\"\",\"2\",\"\",\"\",\"\",\"\",\"\")*100");
        sheet.getCell(1, 5).setValue(new BigDecimal("7"));
        // G2 doubles the constant in F2, so 7 × 2 = 14.
        sheet.getCell(1, 6).setFormula("F2*2");
        return sm;
    }

    private static BigDecimal value(Sheet sheet, int row, int col) {
        // Gives null when the cell or its value is absent. The value goes through its string form,
        // so any numeric type can be compared with compareTo.
        Cell cell = sheet.getCell(row, col, false);
        return cell == null || cell.getValue() == null ? null : new BigDecimal(cell.getValue().toString());
    }

    @Test
    void floatsAndCalculatesTheLines() {
        Start.boot(DATA);
        SpreadManager sm = template();
        // The context fixes model 1, scenario 7001, year 5001 and period 6001, the same dimensions
        // the seeded relations carry.
        InvestSpreadFormulaHandler handler = new InvestSpreadFormulaHandler(new InvestFormulaContext(1L, 7001L, 5001L, 6001L));
        List<InvLimSheetHeadInfo> relas = Arrays.asList(new InvLimSheetHeadInfo(8002L, 1003L, "1", "direct", "1"),
                new InvLimSheetHeadInfo(8002L, 1004L, "1", "direct", "1"));
        // Floats under organisation 1001 with spread type "2". Row 1 takes relation 8002→1003 and
        // a copy at row 2 takes 8002→1004.
        handler.autoFloatFormula(sm, 1001L, relas, "2");
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.putUserObject("spreadtype", "2");
        // Column D of each line holds the investee number: 1003 shows as B and 1004 as C.
        assertEquals("B", sheet.getCell(1, 3).getValue());
        assertEquals("C", sheet.getCell(2, 3).getValue());
        // The copied G formula moves with its line, F2*2 becoming F3*2, and is kept as a user
        // object on the cell.
        assertEquals("F3*2", sheet.getCell(2, 6).getUserObject(InvestSpreadFormulaHandler.FLOAT_FORMULA));
        assertEquals(0, new BigDecimal("7").compareTo(value(sheet, 2, 5)));

        // Returns the references of the calculated cells; G3 among them shows that the floated
        // line was calculated as well.
        List<String> calculated = handler.calculateSpreadManagerFormulas(1001L, sm);
        assertTrue(calculated.contains("G3"), calculated.toString());
        // Worked: E2 is 60 for relation 51 and E3 is 30 for relation 52, so the ratio follows each
        // line's relation. G2 and G3 are both 7 × 2 = 14.
        assertEquals(0, new BigDecimal("60").compareTo(value(sheet, 1, 4)));
        assertEquals(0, new BigDecimal("14").compareTo(value(sheet, 1, 6)));
        assertEquals(0, new BigDecimal("30").compareTo(value(sheet, 2, 4)));
        assertEquals(0, new BigDecimal("14").compareTo(value(sheet, 2, 6)));
    }
}
