/*
 * Boots a model with company A under G, stores check formula settings, and runs
 * MergeControlService.checkUpChk for A. It then reads the bcm_chkreport rows of org 22, keyed by
 * formula id. The first test uses constant formulas and runs a second time after a note is added
 * to one report. The second test uses V(...) formulas that read cube cells. Both tests append
 * their settings to the same unfinished MODEL JSON.
 */
package kd.fi.bcm.business.chkcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;

/**
 * The check formulas (勾稽) of a company run after its calculation and leave one report per
 * formula and process, passed or not within the allowed difference.
 */
class CheckFormulaReportTest {

    /** The calculators of the formulas below (FormulaEnum names them, instantiated by reflection). */
    static final String[] CALCULATORS = {"kd.fi.bcm.business.formula.calculate.excelformula.ExcelFunctionCalculate",
            "kd.fi.bcm.business.formula.calculate.VCalculate"};

    /**
     * Writes a bcm_dimension row marked as a system dimension. The id doubles as dseq, so the
     * dimension order follows ids 11 to 17.
     */
    private static String dim(long id, String number, String shortNumber, String tree) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"shortnumber\":\"%s\",\"model\":1,\"membermodel\":\"%s\",\"issysdimension\":true,"
                + "\"dseq\":%d}", id, number, shortNumber, tree, id);
    }

    /**
     * Writes an enabled formula with the "=" operator and allowamount as the tolerated difference.
     * Its member range is member 71 (Rpt) of dimension 17 (Process), which is why reports carry
     * process Rpt. The formulas are pasted in without escaping, so quotes inside them must arrive
     * already escaped for JSON.
     */
    private static String setting(long id, String number, String lformula, String rformula, int allow) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"model\":1,\"status\":\"1\",\"lformula\":\"%s\",\"rformula\":\"%s\","
                + "\"operator\":\"=\",\"allowamount\":%d,\"memberrange\":[{\"dimension\":17,\"memberid\":71}]}", id, number, lformula, rformula, allow);
    }

    /**
     * Writes a cube cell for entity A in FY2024, M_M01, MRpt and CNY; only account, process and
     * value vary.
     */
    private static String cell(String account, String process, int value) {
        return String.format("{\"Entity\":\"A\",\"Account\":\"%s\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Scenario\":\"MRpt\","
                + "\"Currency\":\"CNY\",\"Process\":\"%s\",\"value\":%d}", account, process, value);
    }

    /**
     * Left unclosed after the trailing comma, so callers must append a bcm_chkformulasetting
     * array, close the entities object and optionally add cubes. A's period setting has datastatus
     * true, and progress row 900 starts at fstatus "1".
     */
    private static final String MODEL = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
            + "\"bcm_dimension\":[" + dim(11, "Entity", "E", "bcm_entitymembertree") + "," + dim(12, "Account", "A", "bcm_accountmembertree")
            + "," + dim(13, "Year", "FY", "bcm_fymembertree")
            + "," + dim(14, "Period", "P", "bcm_periodmembertree") + "," + dim(15, "Scenario", "S", "bcm_scenemembertree")
            + "," + dim(16, "Currency", "C", "bcm_currencymembertree") + "," + dim(17, "Process", "BP", "bcm_processmembertree") + "],"
            + "\"bcm_currencymembertree\":[{\"id\":61,\"number\":\"CNY\",\"model\":1,\"dimension\":16}],"
            + "\"bcm_entitymembertree\":["
            + "{\"id\":20,\"number\":\"Entity\",\"model\":1,\"dimension\":11,\"level\":1,\"longnumber\":\"Entity\"},"
            + "{\"id\":21,\"number\":\"G\",\"model\":1,\"dimension\":11,\"parent\":20,\"level\":2,\"currency\":61,\"longnumber\":\"Entity!G\"},"
            + "{\"id\":22,\"number\":\"A\",\"model\":1,\"dimension\":11,\"parent\":21,\"level\":3,\"isleaf\":true,\"currency\":61,\"longnumber\":\"Entity!G!A\"}],"
            + "\"bcm_fymembertree\":[{\"id\":41,\"number\":\"FY2024\",\"model\":1,\"dimension\":13}],"
            + "\"bcm_periodmembertree\":[{\"id\":42,\"number\":\"M_M01\",\"model\":1,\"dimension\":14}],"
            + "\"bcm_scenemembertree\":[{\"id\":43,\"number\":\"MRpt\",\"model\":1,\"dimension\":15}],"
            + "\"bcm_processmembertree\":[{\"id\":71,\"number\":\"Rpt\",\"model\":1,\"dimension\":17},"
            + "{\"id\":72,\"number\":\"IRpt\",\"model\":1,\"dimension\":17}],"
            + "\"bcm_periodsetting\":[{\"id\":102,\"model\":1,\"entity\":22,\"scenario\":43,\"year\":41,\"period\":42,\"datastatus\":true}],"
            + "\"bcm_accountmembertree\":[{\"id\":31,\"number\":\"ASSET\",\"model\":1,\"dimension\":12},"
            + "{\"id\":32,\"number\":\"DEBT\",\"model\":1,\"dimension\":12},{\"id\":33,\"number\":\"EQUITY\",\"model\":1,\"dimension\":12}],"
            + "\"bcm_mergeprogressentity\":[{\"id\":900,\"fstatus\":\"1\"}],";

    /**
     * CK1 and CK2 compare the same 100 with 90 but allow 0 and 10. CK3's left side uses a function
     * that does not exist.
     */
    private static final String DATA = MODEL + "\"bcm_chkformulasetting\":[" + setting(301, "CK1", "ROUND(100.4,0)", "SUM(60,30)", 0) + ","
            + setting(302, "CK2", "ROUND(100.4,0)", "SUM(60,30)", 10) + "," + setting(303, "CK3", "NOSUCHFUN(1)", "SUM(1,1)", 0) + "]}}";

    /**
     * Keyed by chkformula. Two rows for one formula would overwrite each other, so the size check
     * below also proves there is one report per formula.
     */
    private static Map<Long, DynamicObject> reports() {
        Map<Long, DynamicObject> byFormula = new HashMap<>();
        QueryServiceHelper.query("bcm_chkreport", "id,chkformula,process.number process,leftresult,rightresult,calcresultexpr,chkresulttype,note",
                new QFilter[] {new QFilter("org", "=", 22L)}).forEach(r -> byFormula.put(r.getLong("chkformula"), r));
        return byFormula;
    }

    @Test
    void theChecksOfACompanyLeaveAReportPerFormulaAndKeepNotedReportsOnARerun() {
        Start.boot(DATA);
        FixedItem fixed = new FixedItem(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(43L, "MRpt"), SimpleItem.newOne(41L, "FY2024"),
                SimpleItem.newOne(42L, "M_M01"));
        MergeControlService.getInstance().checkUpChk(fixed, SimpleItem.newOne(22L, "A"), 900L, false, "1");

        // 100 against 90: out of the allowed 0, within the allowed 10; a side that can't be
        // calculated fails
        Map<Long, DynamicObject> reports = reports();
        assertEquals(3, reports.size());
        DynamicObject ck1 = reports.get(301L);
        assertEquals("Rpt", ck1.getString("process"));
        // ROUND(100.4,0) gives 100 and SUM(60,30) gives 90, so calcresultexpr holds the difference
        // 100 - 90 = 10.
        assertEquals("100", ck1.getString("leftresult"));
        assertEquals("90", ck1.getString("rightresult"));
        assertEquals("10", ck1.getString("calcresultexpr"));
        // A difference of 10 against an allowance of 0 fails. CK2 passes with an allowance of 10,
        // so a difference equal to the allowance passes.
        assertEquals(String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()), ck1.getString("chkresulttype"));
        assertEquals(String.valueOf(ChkResultTypeEnum.PASS.getIndex()), reports.get(302L).getString("chkresulttype"));
        assertEquals(String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()), reports.get(303L).getString("chkresulttype"));
        // The progress row moves from "1" to "2" after the checks.
        assertEquals("2", QueryServiceHelper.queryOne("bcm_mergeprogressentity", "fstatus", new QFilter[] {new QFilter("id", "=", 900L)})
                .getString("fstatus"));

        // a rerun replaces the reports, but one with a note stays as it is
        DynamicObject noted = BusinessDataServiceHelper.loadSingle(ck1.getLong("id"), "bcm_chkreport");
        noted.set("note", "known difference");
        SaveServiceHelper.save(new DynamicObject[] {noted});
        MergeControlService.getInstance().checkUpChk(fixed, SimpleItem.newOne(22L, "A"), 900L, false, "1");
        // Three reports remain, so the rerun did not add a second CK1 report.
        assertEquals(3, QueryServiceHelper.query("bcm_chkreport", "id", new QFilter[] {new QFilter("org", "=", 22L)}).size());
        assertEquals("known difference", reports().get(301L).getString("note"));
        // The same id, together with the kept note, shows the noted report was left in place
        // rather than deleted and rebuilt.
        assertEquals(ck1.getLong("id"), reports().get(301L).getLong("id"));
    }

    @Test
    void cubeValuesOfAFormulaAreReadInTheCheckedOrgAndProcess() {
        // The formula text reaches the JSON as V(\"A.ASSET\"), which decodes to V("A.ASSET"). The
        // ASSET cell of 9000 sits on process IRpt, outside the member range of Rpt.
        Start.boot(MODEL + "\"bcm_chkformulasetting\":[" + setting(311, "CV1", "V(\\\"A.ASSET\\\")", "V(\\\"A.DEBT\\\")+V(\\\"A.EQUITY\\\")", 0)
                + "," + setting(312, "CV2", "V(\\\"A.DEBT\\\")", "V(\\\"A.EQUITY\\\")", 0) + "]},\"cubes\":{\"M1\":[" + cell("ASSET", "Rpt", 500)
                + "," + cell("DEBT", "Rpt", 200) + "," + cell("EQUITY", "Rpt", 300) + "," + cell("ASSET", "IRpt", 9000) + "]}}");
        MergeControlService.getInstance().checkUpChk(new FixedItem(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(43L, "MRpt"),
                SimpleItem.newOne(41L, "FY2024"), SimpleItem.newOne(42L, "M_M01")), SimpleItem.newOne(22L, "A"), 900L, false, "1");

        // 500 against 200 + 300 balances, 200 against 300 does not
        Map<Long, DynamicObject> reports = reports();
        // The left side reads 500, not 9500, so the IRpt cell is ignored.
        assertEquals("500", reports.get(311L).getString("leftresult"));
        // 200 + 300 gives 500, matching the left side, so CV1 passes.
        assertEquals("500", reports.get(311L).getString("rightresult"));
        assertEquals(String.valueOf(ChkResultTypeEnum.PASS.getIndex()), reports.get(311L).getString("chkresulttype"));
        assertEquals("200", reports.get(312L).getString("leftresult"));
        assertEquals("300", reports.get(312L).getString("rightresult"));
        // CV2 compares 200 with 300, a difference of 100 against an allowance of 0.
        assertEquals(String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()), reports.get(312L).getString("chkresulttype"));
    }
}
