/*
 * Boots an investment model with an intercompany merge data model, a template bound to it and a
 * two-line elimination template. It then checks that generating adjustments for that template
 * books the merged amount on both sides, that a second run replaces the first and that sending the
 * merge back deletes them. A second test hands ready-made rows to the Dvb formula through the
 * calculation context, with no query involved.
 */
package kd.fi.bcm.business.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.invest.InvTestData;

/**
 * The intercompany adjustments of a merge node generated from the merged intercompany data
 * of its template (a debit to the buyer and a credit to the seller of each row's amount), and
 * deleted again when the merge is sent back; and the Dvb formula of that data, the own side
 * shared out by the other side's list rows.
 */
class IntercompanyAdjustTest {

    /**
     * The merged row holds 500 in numext1 for entity A with internal company B. The template's
     * debit line takes Amt on the $INVESTORG side, and its credit line takes Amt through
     * ruleexprdept on the $HOLDERORG side; the code rule with prefix IC numbers the generated
     * adjustments.
     */
    static final String DATA = InvTestData.model()
            .member("bcm_processmembertree", 3002, "EICA", 102, 3000, "Process!EICA", true, "")
            .member("bcm_structofextend", 9200, "IntrGroup", 100, null, "IntrGroup", false, "")
            .member("bcm_structofextend", 9201, "Amt", 100, 9200, "IntrGroup!Amt", true, ",\"fieldmapped\":\"numext1\"")
            .add("bos_coderule", "{\"id\":37,\"billentity\":\"bcm_rptadjust\",\"prefix\":\"IC\",\"serial\":0,\"seriallength\":4}")
            .add("bcm_extendsmodel", "{\"id\":91,\"number\":\"IntrMerge\",\"name\":\"merge\",\"model\":1,\"enable\":true,\"extendsgroup\":9200}")
            .add("bcm_papertemplatecatalog", "{\"id\":10,\"number\":\"InnerTrade\",\"model\":1,\"longnumber\":\"Root!InnerTrade\"}")
            .add("bcm_papertemplate", "{\"id\":111,\"number\":\"IT1\",\"name\":\"IT1\",\"model\":1,\"group\":1111,\"versionnumber\":1,"
                    + "\"templatecatalog\":10,\"status\":\"1\",\"usage\":\"1\",\"mergenode\":91}")
            .add("bcm_extenddata_bus", "{\"id\":92,\"modelnumber\":\"M1\",\"extendsgroup\":\"IntrGroup\",\"datamodel\":\"IntrMerge\",\"org\":\"Group\","
                    + "\"entity\":\"A\",\"internalcompany\":\"B\",\"scenario\":\"MRpt\",\"year\":\"FY2024\",\"period\":\"M01\",\"currency\":\"CNY\",\"numext1\":500}")
            .add("bcm_invsheetttplentrys", "{\"id\":93,\"number\":\"IT1001\",\"name\":\"intercompany elimination\",\"model\":1,\"scenario\":7001,"
                    + "\"sheettemplate\":111,\"journaltype\":\"1\",\"balancetype\":1,\"invelimtplentry\":["
                    + "{\"description\":\"debit\",\"account\":2002,\"entitycomb\":\"$INVESTORG\",\"ruleexpr\":\"Amt\"},"
                    + "{\"description\":\"credit\",\"account\":2001,\"entitycomb\":\"$HOLDERORG\",\"ruleexprdept\":\"Amt\"}]}")
            .json();

    @Test
    void generatesAndDeletesIntercompanyAdjustments() {
        Start.boot(DATA);
        // The call passes model 1, template 111, scenario 7001, year 5001 and further ids, with
        // the process list holding EICA (3002). A code of "0" means success; otherwise the
        // returned message is shown as the failure text.
        Map<String, String> result = AdjustRecordHelper.generateAdjustInfo(1L, 111L, 7001L, 5001L, 6001L, 4001L, 1001L, Arrays.asList(3002L));
        assertEquals("0", result.get("code"), result.get("message"));
        // Nets each generated row as debit minus credit under an entity:account:internal-company
        // key, and merge adds together rows that share a key.
        Map<String, BigDecimal> amounts = new HashMap<>();
        QueryServiceHelper.query("bcm_rptadjustdata", "entity.number entity,account.number account,internalcompany.number ic,debit,credit",
                new QFilter[]{new QFilter("adjust.template", "=", 111L)})
                .forEach(r -> amounts.merge(r.getString("entity") + ":" + r.getString("account") + ":" + r.getString("ic"),
                        r.getBigDecimal("debit").subtract(r.getBigDecimal("credit")), BigDecimal::add));
        // The debit lands on B against internal company A as +500, and the credit lands on A
        // against B as 0 - 500 = -500.
        assertEquals(0, new BigDecimal("500").compareTo(amounts.get("B:Equity:A")), amounts.toString());
        assertEquals(0, new BigDecimal("-500").compareTo(amounts.get("A:LTEI:B")), amounts.toString());

        // generated again, the earlier adjustments are replaced rather than added to
        assertEquals("0", AdjustRecordHelper.generateAdjustInfo(1L, 111L, 7001L, 5001L, 6001L, 4001L, 1001L, Arrays.asList(3002L)).get("code"));
        // After the second run the template still has exactly one adjustment, not two.
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("template", "=", 111L)}).size());

        // Cleared so that the log check below sees only what the deletion writes.
        LogServiceImpl.clear();
        assertEquals("0", AdjustRecordHelper.deleteAdjustForBack(1L, 111L, 7001L, 5001L, 6001L, 4001L, 1001L).get("code"));
        assertTrue(QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("template", "=", 111L)}).isEmpty());
        assertTrue(!LogServiceImpl.getLogs().isEmpty(), "the deletion is logged");
    }

    /** One row of the intercompany formula data: D 100, M 30 and the M list rows given. */
    private static Map<String, Object> intrRow(List<Map<String, Object>> list) {
        Map<String, Object> row = new HashMap<>();
        row.put("D", Collections.singletonMap("AMT", new BigDecimal("100")));
        row.put("M", Collections.singletonMap("AMT", new BigDecimal("30")));
        row.put("M_list", list);
        return row;
    }

    @Test
    void dvbAllocatesByTheListShareAndAZeroListTotalGivesZero() {
        Start.boot(DATA);
        FormulaConfig.getInstance().redoReadConfig();
        CalContext ctx = new CalContext("M1", "A", "FY2024", "M01", "MRpt", "CNY");
        Map<String, Object> rows = new HashMap<>();
        // R1's list totals 30 + 90 = 120, and D's 100 shared by M's 30 of that total gives 100 *
        // 30 / 120 = 25.
        rows.put("R1", intrRow(Arrays.asList(Collections.singletonMap("AMT", new BigDecimal("30")),
                Collections.singletonMap("AMT", new BigDecimal("90")))));
        // R2's list is empty, so its total is zero and Dvb must give 0 rather than fail on the
        // division.
        rows.put("R2", intrRow(new ArrayList<>()));
        // Dvb finds the rows through this property, keyed by row name; "D@AMT" reads field AMT of
        // part D of the named row.
        ctx.setProperty("INTR_FORMULA_CONTEXT_DATA", rows);
        CalculateService service = new CalculateService(ctx);
        ExpressStatus shared = service.addCalculateExpress("Dvb(\"D@AMT\",\"M@AMT\",\"R1\")");
        ExpressStatus noList = service.addCalculateExpress("Dvb(\"D@AMT\",\"M@AMT\",\"R2\")");
        service.batchCalculate();
        assertEquals(0, new BigDecimal("25").compareTo(new BigDecimal(String.valueOf(service.evalExpress(shared)))));
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(String.valueOf(service.evalExpress(noList)))));
    }
}
