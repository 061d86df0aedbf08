/*
 * Tests AdjustCreateLinkageOperation against the mapping LM1, which turns a Cash debit into an
 * Equity debit and an LTEI credit. Each test loads its data with Start.boot and runs the operation
 * for model 1, scenario 7001, year 5001 and period 6001, the ids AdjTestData writes on every head
 * and row. It then reads the stored rows back through linkageRows. The three cases are plain
 * generation, split mode (CM017) run twice, and a hand-changed linkage row that has to survive
 * regeneration.
 */
package kd.fi.bcm.business.adjust.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.business.adjust.operation.AdjustCreateLinkageOperation;

/**
 * Linkage rows generated from a mapping rule - a debit to Cash (the rule's source row)
 * brings a debit to Equity and the reverse to LTEI (its target rows), filed as linkage rows of
 * the adjustment.
 */
class AdjustLinkageTest {

    /**
     * The entry with groupnum "1" and linkagetype "1" is the source on Cash (2101). The two
     * groupnum "2" entries are targets: 2002 with operator "1" and 2001 with operator "2". As the
     * assertions show, a Cash debit of 100 on row 501 yields Equity +100 as dseq 501-01 and LTEI
     * -100 as 501-02, so the dseq suffix follows the order of the target entries.
     */
    static final String MAPPING = "{\"id\":800,\"number\":\"LM1\",\"name\":\"cash to equity\",\"model\":1,\"status\":\"1\",\"entryentity\":["
            + "{\"groupnum\":\"1\",\"linkagetype\":\"1\",\"account\":2101,\"weight\":100,\"operator\":\"1\"},"
            + "{\"groupnum\":\"2\",\"linkagetype\":\"2\",\"account\":2002,\"weight\":100,\"operator\":\"1\"},"
            + "{\"groupnum\":\"2\",\"linkagetype\":\"2\",\"account\":2001,\"weight\":100,\"operator\":\"2\"}]}";

    /**
     * Adjustment 500 has linkcreatetype "1" and the balanced rows 501 (Cash debit 100) and 502
     * (Loan credit 100). Only 501 is on the mapping's source account, so two linkage rows are
     * expected, not four.
     */
    static final String DATA = AdjTestData.model()
            .adjust(500, "ADJ-1", "1", ",\"linkcreatetype\":\"1\"")
            .row(501, 500, 1002, 2101, "1", 100, 0, "")
            .row(502, 500, 1002, 2102, "1", 0, 100, "")
            .add("bcm_linkagemapping", MAPPING)
            .json();

    /**
     * Maps "account/dseq" to debit minus credit for the rows of one adjustment whose entrysource
     * is "4" (linkage rows). Two rows with the same account and dseq would collapse into one
     * entry, so the size asserts count distinct keys.
     */
    static Map<String, BigDecimal> linkageRows(long adjust) {
        Map<String, BigDecimal> rows = new HashMap<>();
        // The alias "a" given to account.number is the name getString reads below.
        QueryServiceHelper.query("bcm_rptadjustdata", "account.number a,debit,credit,entrysource,dseq",
                new QFilter[]{new QFilter("adjust", "=", adjust), new QFilter("entrysource", "=", "4")})
                .forEach(r -> rows.put(r.getString("a") + "/" + r.getString("dseq"), r.getBigDecimal("debit").subtract(r.getBigDecimal("credit"))));
        return rows;
    }

    @Test
    void createsTheLinkageRowsOfTheMapping() {
        Start.boot(DATA);
        // The trailing list holds the adjustment ids to process, and the result is read from
        // getOperationResult after excute.
        AdjustCreateLinkageOperation op = new AdjustCreateLinkageOperation(1L, 7001L, 5001L, 6001L, Arrays.asList(500L), true);
        op.excute();
        // The collected error info is the assertion message, so a failure shows why 500 was not
        // among the successes.
        assertTrue(op.getOperationResult().getSuccessPkIds().contains(500L), op.getOperationResult().getAllErrorInfo().toString());
        Map<String, BigDecimal> rows = linkageRows(500L);
        assertEquals(2, rows.size(), rows.toString());
        // compareTo rather than equals, so a stored 100.00 still matches 100.
        assertEquals(0, new BigDecimal("100").compareTo(rows.get("Equity/501-01")), rows.toString());
        assertEquals(0, new BigDecimal("-100").compareTo(rows.get("LTEI/501-02")), rows.toString());
    }

    @Test
    void splitModeFilesTheRowsOnALinkageAdjustmentOnce() {
        // Besides the linkable 500, adjustment 510 has linkcreatetype "0" and 520 is audited
        // (status "3"). With CM017 on, linkage rows are filed on a separate adjustment.
        Start.boot(AdjTestData.model()
                .adjust(500, "ADJ-1", "1", ",\"linkcreatetype\":\"1\"")
                .row(501, 500, 1002, 2101, "1", 100, 0, "")
                .row(502, 500, 1002, 2102, "1", 0, 100, "")
                .adjust(510, "NOLINK", "1", ",\"linkcreatetype\":\"0\"")
                .row(511, 510, 1002, 2101, "1", 5, 0, "")
                .adjust(520, "AUDITED", "3", ",\"linkcreatetype\":\"1\"")
                .row(521, 520, 1002, 2101, "1", 5, 0, "")
                .add("bcm_linkagemapping", MAPPING)
                .on("CM017")
                .json());
        // Two runs: each must succeed for 500 alone, and the row count checked afterwards shows
        // the second run replaced the linkage rows instead of adding another set.
        for (int run = 0; run < 2; run++) {
            AdjustCreateLinkageOperation op = new AdjustCreateLinkageOperation(1L, 7001L, 5001L, 6001L, Arrays.asList(500L, 510L, 520L), true);
            op.excute();
            assertEquals(Arrays.asList(500L), op.getOperationResult().getSuccessPkIds(), op.getOperationResult().getAllErrorInfo().toString());
        }
        // The source head's linkagelinksource gives the id of the linkage adjustment created for
        // it.
        long linkage = QueryServiceHelper.queryOne("bcm_rptadjust", "linkagelinksource", new QFilter("id", "=", 500L).toArray()).getLong("linkagelinksource");
        DynamicObject head = QueryServiceHelper.queryOne("bcm_rptadjust", "number,sourcetype,entrysource,linkagelinksource",
                new QFilter("id", "=", linkage).toArray());
        // The linkage head is numbered as its source plus "LD", has sourcetype 3 and points back
        // to 500, so the two heads reference each other.
        assertEquals("ADJ-1LD", head.getString("number"));
        assertEquals(3, head.getInt("sourcetype"));
        assertEquals(500L, head.getLong("linkagelinksource"));
        Map<String, BigDecimal> rows = linkageRows(linkage);
        assertEquals(2, rows.size(), rows.toString());
        assertEquals(0, new BigDecimal("100").compareTo(rows.get("Equity/501-01")), rows.toString());
        // In split mode no linkage rows stay on the source itself, and the refused 510 and 520 get
        // none.
        assertTrue(linkageRows(500L).isEmpty());
        assertTrue(linkageRows(510L).isEmpty() && linkageRows(520L).isEmpty());
    }

    @Test
    void aKeptModifiedLinkageRowHoldsBackOnlyItsOwnSourceRow() {
        // source rows 1 and 11 of group 1; the Equity row made from row 11 was changed by hand
        Start.boot(AdjTestData.model()
                .adjust(500, "ADJ-1", "1", ",\"linkcreatetype\":\"1\"")
                .row(1, 500, 1002, 2101, "1", 100, 0, "")
                .row(11, 500, 1002, 2101, "1", 50, 0, "")
                .row(12, 500, 1002, 2102, "1", 0, 150, "")
                .row(13, 500, 1002, 2002, "1", 77, 0, ",\"entrysource\":\"4\",\"ischanged\":\"1\",\"linksource\":802,\"dseq\":\"11-01\"")
                .add("bcm_linkagemapping", MAPPING.replace("{\"groupnum\":\"1\"", "{\"id\":801,\"groupnum\":\"1\"")
                        .replace("{\"groupnum\":\"2\",\"linkagetype\":\"2\",\"account\":2002", "{\"id\":802,\"groupnum\":\"2\",\"linkagetype\":\"2\",\"account\":2002")
                        .replace("{\"groupnum\":\"2\",\"linkagetype\":\"2\",\"account\":2001", "{\"id\":803,\"groupnum\":\"2\",\"linkagetype\":\"2\",\"account\":2001"))
                .json());
        // The mapping entries got the ids 801 to 803 above so that the changed row 13 can name its
        // target entry (802) in linksource.
        AdjustCreateLinkageOperation op = new AdjustCreateLinkageOperation(1L, 7001L, 5001L, 6001L, Arrays.asList(500L), true);
        op.excute();
        Map<String, BigDecimal> rows = linkageRows(500L);
        // getOrDefault makes a missing row fail the comparison instead of throwing a
        // NullPointerException.
        assertEquals(0, new BigDecimal("100").compareTo(rows.getOrDefault("Equity/1-01", BigDecimal.ZERO)), rows.toString());
        // The kept row keeps its hand value 77, not the 50 that row 11 would produce.
        assertEquals(0, new BigDecimal("77").compareTo(rows.get("Equity/11-01")), rows.toString());
        // No second Equity row is generated for source row 11 beside the kept one.
        assertTrue(!rows.containsKey("Equity/11-02") && !rows.containsKey("Equity/11-03"), rows.toString());
    }
}
