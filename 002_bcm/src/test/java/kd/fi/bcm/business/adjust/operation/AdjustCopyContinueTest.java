/*
 * Tests moving adjustments from M01 into later periods in two ways: AdjustCopyOperation copies
 * chosen adjustments, and ContinueOperationTask carries period-continued ones forward. The task is
 * set up through set_ctx with the target period, setPkIds, setUserDefineParam with the source
 * scene, year and period, and setLog, all before doJob. Results are read back with adjustsOf,
 * which lists the heads of one period, and with two forms of rowsOf, which list an adjustment's
 * rows. The tests cover copy plus continue, linkage adjustments travelling only with their source,
 * and the audit trail that copied rows receive.
 */
package kd.fi.bcm.business.adjust.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.business.adjust.task.batchOperationTask.ContinueOperationTask;

/**
 * An adjustment of M01 copied into M02 (a new temporarily saved adjustment with the same
 * rows), and an audited period-continued adjustment carried forward into M02.
 */
class AdjustCopyContinueTest {

    /**
     * Adjustment 500 is a saved normal adjustment of A. Adjustment 700 of B (entity 1003) is
     * audited and has journaltype 1; the test expects only 700 to be carried forward.
     */
    static final String DATA = AdjTestData.model()
            .adjust(500, "ADJ-1", "1", "")
            .row(501, 500, 1002, 2101, "1", 100, 0, "")
            .row(502, 500, 1002, 2102, "1", 0, 100, "")
            .adjust(700, "CONT-1", "3", ",\"journaltype\":1")
            .row(701, 700, 1003, 2101, "1", 30, 0, "")
            .row(702, 700, 1003, 2102, "1", 0, 30, "")
            .json();

    /**
     * The heads come back sorted by number, with the fields the assertions read.
     */
    static DynamicObjectCollection adjustsOf(long period) {
        return QueryServiceHelper.query("bcm_rptadjust", "id,number,status,sourcetype,extend,extendfrom,entity",
                new QFilter[]{new QFilter("period", "=", period)}, "number");
    }

    /**
     * Keys rows as "entity:account" and asserts that every row lies in period 6002. It therefore
     * only suits adjustments created in M02; use the field form below for other periods.
     */
    static Map<String, BigDecimal> rowsOf(long adjust) {
        Map<String, BigDecimal> rows = new HashMap<>();
        QueryServiceHelper.query("bcm_rptadjustdata", "entity.number e,account.number a,debit,credit,period",
                new QFilter[]{new QFilter("adjust", "=", adjust)}).forEach(r -> {
                    assertEquals(6002L, r.getLong("period"));
                    rows.put(r.getString("e") + ":" + r.getString("a"), r.getBigDecimal("debit").subtract(r.getBigDecimal("credit")));
                });
        return rows;
    }

    @Test
    void copiesAndCarriesForwardIntoTheNextPeriod() {
        Start.boot(DATA);
        // The copy targets period 6002 (M02) in the same scenario and year.
        AdjustCopyOperation copy = new AdjustCopyOperation(1L, 7001L, 5001L, 6002L, Arrays.asList(500L), false);
        copy.excute();
        assertTrue(copy.getOperationResult().getSuccessPkIds().contains(500L), copy.getOperationResult().getAllErrorInfo().toString());
        DynamicObjectCollection copies = adjustsOf(6002L);
        assertEquals(1, copies.size());
        DynamicObject copied = copies.get(0);
        // The copy is temporarily saved (status "0") with sourcetype 7. It takes a fresh number
        // from the code rule (prefix AJ, four digits, serial 0, so the first number is AJ0001)
        // instead of reusing ADJ-1.
        assertEquals("0", copied.getString("status"));
        assertEquals(7, copied.getInt("sourcetype"));
        assertEquals("AJ0001", copied.getString("number"));
        Map<String, BigDecimal> rows = rowsOf(copied.getLong("id"));
        assertEquals(0, new BigDecimal("100").compareTo(rows.get("A:Cash")), rows.toString());
        assertEquals(0, new BigDecimal("-100").compareTo(rows.get("A:Loan")), rows.toString());

        // Both 500 and 700 are passed, but only the continued 700 is expected to be carried
        // forward.
        ContinueOperationTask task = new ContinueOperationTask();
        // The context names the target period 6002, while the params below name the source period
        // 6001.
        task.set_ctx(new AdjustOperationContext(1L, 7001L, 5001L, 6002L));
        task.setPkIds(Arrays.asList(500L, 700L));
        Map<String, Object> params = new HashMap<>();
        params.put("srcScene", 7001L);
        params.put("srcYear", 5001L);
        params.put("srcPeriod", 6001L);
        task.setUserDefineParam(params);
        AdjRecordLog log = new AdjRecordLog();
        task.setLog(log);
        task.doJob();
        // The carried-forward head is found by extend, which holds the source id. extendfrom holds
        // the source number, and sourcetype 6 marks a continued copy.
        DynamicObject continued = adjustsOf(6002L).stream().filter(a -> a.getLong("extend") == 700L).findFirst().orElse(null);
        assertTrue(continued != null, log.toString());
        assertEquals("CONT-1", continued.getString("extendfrom"));
        assertEquals(6, continued.getInt("sourcetype"));
        rows = rowsOf(continued.getLong("id"));
        assertEquals(0, new BigDecimal("30").compareTo(rows.get("B:Cash")), rows.toString());
        // the saved, normal adjustment 500 is no continued adjustment and is not carried forward
        assertEquals(2, adjustsOf(6002L).size());
        // A success count of 1 means 500 was not counted as continued.
        assertEquals(1, log.getSuccessConut().get());
    }

    /**
     * Heads 700 and 720 reference each other through linkagelinksource. 720 is the linkage
     * adjustment (sourcetype 3, entrysource "2") with one Equity row of entrysource "4". 730 is a
     * continued adjustment that is not audited.
     */
    static final String LINKED = AdjTestData.model()
            .adjust(700, "CONT-1", "3", ",\"journaltype\":1,\"linkagelinksource\":720")
            .row(701, 700, 1003, 2101, "1", 30, 0, "")
            .row(702, 700, 1003, 2102, "1", 0, 30, "")
            .adjust(720, "CONT-1LD", "3", ",\"journaltype\":1,\"sourcetype\":3,\"entrysource\":\"2\",\"linkagelinksource\":700")
            .row(721, 720, 1003, 2002, "1", 30, 0, ",\"entrysource\":\"4\"")
            .adjust(730, "UNAUDITED", "1", ",\"journaltype\":1")
            .row(731, 730, 1003, 2101, "1", 5, 0, "")
            .json();

    /**
     * Keys rows by account number only, so two rows on one account would collapse into one entry.
     * Unlike the other form, it does not check the period.
     */
    static Map<String, String> rowsOf(long adjust, String field) {
        Map<String, String> rows = new HashMap<>();
        QueryServiceHelper.query("bcm_rptadjustdata", "account.number a," + field,
                new QFilter[]{new QFilter("adjust", "=", adjust)}).forEach(r -> rows.put(r.getString("a"), r.getString(field)));
        return rows;
    }

    /**
     * Passing the source 700, its linkage 720 and the unaudited 730 together must give exactly one
     * continued head.
     */
    @Test
    void linkagesTravelWithTheirSourceOnly() {
        Start.boot(LINKED);
        ContinueOperationTask task = new ContinueOperationTask();
        task.set_ctx(new AdjustOperationContext(1L, 7001L, 5001L, 6002L));
        task.setPkIds(Arrays.asList(700L, 720L, 730L));
        Map<String, Object> params = new HashMap<>();
        params.put("srcScene", 7001L);
        params.put("srcYear", 5001L);
        params.put("srcPeriod", 6001L);
        task.setUserDefineParam(params);
        AdjRecordLog log = new AdjRecordLog();
        task.setLog(log);
        task.doJob();
        DynamicObjectCollection continued = adjustsOf(6002L);
        assertEquals(1, continued.size(), log.toString());
        assertEquals(700L, continued.get(0).getLong("extend"));
        // Three rows means Cash and Loan from 700 plus the Equity linkage row from 720, all on the
        // one head, each keeping its own entrysource.
        Map<String, String> sources = rowsOf(continued.get(0).getLong("id"), "entrysource");
        assertEquals(3, sources.size(), sources.toString());
        assertEquals("3", sources.get("Cash"));
        assertEquals("4", sources.get("Equity"));
        assertEquals(1, log.getSuccessConut().get(), log.toString());
        // The log must carry both texts checked here, for the adjustments that were not carried
        // forward.
        assertTrue(log.toString().contains("联动分录") && log.toString().contains("已审核"), log.toString());

        // copying the linkage adjustment copies its source with all rows
        Start.boot(LINKED);
        // Copying only the linkage 720 into 6003 produces one head with three rows, so the source
        // comes along with its own rows.
        AdjustCopyOperation copy = new AdjustCopyOperation(1L, 7001L, 5001L, 6003L, Arrays.asList(720L), false);
        copy.excute();
        DynamicObjectCollection copies = adjustsOf(6003L);
        assertEquals(1, copies.size(), copy.getOperationResult().getAllErrorInfo().toString());
        assertEquals(3, rowsOf(copies.get(0).getLong("id"), "entrysource").size());
        assertEquals(7, copies.get(0).getInt("sourcetype"));
    }

    @Test
    void aCopiedPresetAdjustmentTakesTheManualJournalOnItsRows() {
        // The model gains an audit trail member ManualJournal (8101); the source rows carry no
        // audittrail of their own.
        Start.boot(AdjTestData.model()
                .add("bcm_audittrialmembertree", "{\"id\":8101,\"number\":\"ManualJournal\",\"name\":\"ManualJournal\",\"model\":1}")
                .adjust(500, "ADJ-1", "1", "")
                .row(501, 500, 1002, 2101, "1", 100, 0, "")
                .row(502, 500, 1002, 2102, "1", 0, 100, "")
                .json());
        AdjustCopyOperation copy = new AdjustCopyOperation(1L, 7001L, 5001L, 6002L, Arrays.asList(500L), false);
        copy.excute();
        DynamicObjectCollection copies = adjustsOf(6002L);
        assertEquals(1, copies.size(), copy.getOperationResult().getAllErrorInfo().toString());
        // Every copied row must point at 8101.
        Map<String, String> trails = rowsOf(copies.get(0).getLong("id"), "audittrail");
        assertEquals("8101", trails.get("Cash"), trails.toString());
        assertEquals("8101", trails.get("Loan"), trails.toString());
    }
}
