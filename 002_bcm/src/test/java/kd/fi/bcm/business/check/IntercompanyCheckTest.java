/*
 * Runs the intercompany check for entity A twice over the same booted data, then reads the stored
 * check records after each run. The model's dimensions and members are written by dim() and
 * member(). The check template T01 lists entries on accounts AR and AP. The cube holds A's
 * receivable of 100 toward B and B's payable of 90 toward A. Running the same assertions twice
 * proves that the second run replaces the automatic record instead of adding a second one.
 */
package kd.fi.bcm.business.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckStatusEnum;

class IntercompanyCheckTest {

    /**
     * JSON of one bcm_dimension row in model 1. shortNumber is the prefix used for members, and
     * seq becomes dseq.
     */
    private static String dim(int id, String number, String shortNumber, String tree, int seq) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"shortnumber\":\"%s\",\"model\":1,\"membermodel\":\"%s\",\"dseq\":%d}", id, number,
                shortNumber, tree, seq);
    }

    /**
     * JSON of one tree member. A null parent omits the parent key, for roots. extra is pasted in
     * as it stands, so a non-empty value must begin with a comma, as in ",\"currency\":1600".
     */
    private static String member(int id, String number, int dim, Integer parent, int level, boolean leaf, String extra) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"model\":1,\"dimension\":%d,%s\"level\":%d,\"isleaf\":%s%s}", id, number, dim,
                parent == null ? "" : "\"parent\":" + parent + ",", level, leaf, extra);
    }

    /**
     * Entities A and B share parent G and currency CNY. Internal company members A and B mirror
     * them. T01 is enabled, and its two entries carry dc true for AR and false for AP. The two
     * cube cells use the same year, period, scenario, process and currency, so they meet in one
     * check.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
            + "\"bcm_dimension\":[" + dim(100, "Entity", "E", "bcm_entitymembertree", 1) + "," + dim(101, "Account", "A", "bcm_accountmembertree", 2)
            + "," + dim(102, "Year", "FY", "bcm_fymembertree", 3) + "," + dim(103, "Period", "P", "bcm_periodmembertree", 4)
            + "," + dim(104, "Scenario", "S", "bcm_scenemembertree", 5) + "," + dim(105, "Process", "BP", "bcm_processmembertree", 6)
            + "," + dim(106, "Currency", "C", "bcm_currencymembertree", 7) + "," + dim(107, "InternalCompany", "IC", "bcm_icmembertree", 8) + "],"
            + "\"bcm_currencymembertree\":[" + member(1600, "CNY", 106, null, 1, true, "") + "],"
            + "\"bcm_entitymembertree\":[" + member(1000, "Entity", 100, null, 1, false, ",\"longnumber\":\"Entity\"") + ","
            + member(1001, "G", 100, 1000, 2, false, ",\"currency\":1600,\"longnumber\":\"Entity!G\"") + ","
            + member(1002, "A", 100, 1001, 3, true, ",\"currency\":1600,\"longnumber\":\"Entity!G!A\"") + ","
            + member(1003, "B", 100, 1001, 3, true, ",\"currency\":1600,\"longnumber\":\"Entity!G!B\"") + "],"
            + "\"bcm_accountmembertree\":[" + member(1100, "Account", 101, null, 1, false, "") + "," + member(1101, "AR", 101, 1100, 2, true, "")
            + "," + member(1102, "AP", 101, 1100, 2, true, "") + "],"
            + "\"bcm_fymembertree\":[" + member(1200, "FY2024", 102, null, 1, true, "") + "],"
            + "\"bcm_periodmembertree\":[" + member(1300, "M_M01", 103, null, 1, true, "") + "],"
            + "\"bcm_scenemembertree\":[" + member(1400, "MRpt", 104, null, 1, true, "") + "],"
            + "\"bcm_processmembertree\":[" + member(1500, "Rpt", 105, null, 1, true, "") + "],"
            + "\"bcm_icmembertree\":[" + member(1700, "InternalCompany", 107, null, 1, false, "") + "," + member(1701, "A", 107, 1700, 2, true, "")
            + "," + member(1702, "B", 107, 1700, 2, true, "") + "],"
            + "\"bos_coderule\":[{\"id\":8001,\"billentity\":\"bcm_rptadjust\",\"prefix\":\"ADJ\",\"serial\":1,\"seriallength\":4}],"
            + "\"bcm_checktmpl\":[{\"id\":9001,\"number\":\"T01\",\"model\":1,\"status\":\"1\",\"elimtype\":\"1\",\"diffmode\":1,\"groupdc\":true,"
            + "\"entryentity\":[{\"id\":9101,\"account\":1101,\"myop\":\"1\",\"dc\":true},{\"id\":9102,\"account\":1102,\"myop\":\"2\",\"dc\":false}]}]},"
            + "\"cubes\":{\"M1\":["
            + "{\"Entity\":\"A\",\"Account\":\"AR\",\"InternalCompany\":\"B\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Scenario\":\"MRpt\","
            + "\"Process\":\"Rpt\",\"Currency\":\"CNY\",\"measure\":\"FMONEY\",\"value\":100},"
            + "{\"Entity\":\"B\",\"Account\":\"AP\",\"InternalCompany\":\"A\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Scenario\":\"MRpt\","
            + "\"Process\":\"Rpt\",\"Currency\":\"CNY\",\"measure\":\"FMONEY\",\"value\":90}]}}";

    @Test
    void reconcilesACompanyWithItsCounterCompanyAndReplacesItsRecordsOnARerun() {
        Start.boot(DATA);
        LogServiceImpl.clear();
        // Both passes make the same assertions, so after the second run the counts must still be
        // one record and three entries.
        for (int run = 0; run < 2; run++) {
            // Checks entity A (1002) for the booted model, scenario, year and period.
            CheckResult result = CheckServiceHelper.check(Pair.onePair(1L, "M1"), Pair.onePair(1400L, "MRpt"), Pair.onePair(1200L, "FY2024"),
                    Pair.onePair(1300L, "M_M01"), Pair.onePair(1002L, "A"), Pair.onePair(0L, ""));
            assertTrue(result.getSuccess(), result.getMessage());
            // A's receivable from B (100) against B's payable to A (90): one record, difference 10,
            // kept on a difference item; a rerun replaces the automatic record instead of adding one
            DynamicObjectCollection records = QueryServiceHelper.query("bcm_checkrecord",
                    "id,myentity,oppositeentity,difference,status,checktmpl,entity", new QFilter[] {new QFilter("model", "=", 1L)});
            // Only model 1 records are counted, and one must remain after each pass.
            assertEquals(1, records.size());
            DynamicObject rec = records.get(0);
            assertEquals(1002L, rec.getLong("myentity"));
            assertEquals(1003L, rec.getLong("oppositeentity"));
            // The record's entity is G (1001), the common parent of A and B.
            assertEquals(1001L, rec.getLong("entity"));
            assertEquals(0, new BigDecimal("10").compareTo(rec.getBigDecimal("difference")));
            // The record is stored already confirmed.
            assertEquals(CheckStatusEnum.CONFIRMED.getValue(), rec.getString("status"));
            DynamicObjectCollection entries = QueryServiceHelper.query("bcm_checkrecord",
                    "entryentity.entrydebit,entryentity.entrycredit,entryentity.isdiffitem,entryentity.entrydebelimval",
                    new QFilter[] {new QFilter("id", "=", rec.getLong("id"))});
            // One entry per side plus one difference item.
            assertEquals(3, entries.size());
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            // Difference items are checked apart, while the other entries are summed into debit
            // and credit.
            for (DynamicObject e : entries) {
                if (e.getBoolean("entryentity.isdiffitem")) {
                    // the difference item's amount is kept as the eliminated value and zeroed
                    assertEquals(0, BigDecimal.ZERO.compareTo(e.getBigDecimal("entryentity.entrydebit")));
                    assertEquals(0, new BigDecimal("10").compareTo(e.getBigDecimal("entryentity.entrydebelimval")));
                } else {
                    debit = debit.add(e.getBigDecimal("entryentity.entrydebit"));
                    credit = credit.add(e.getBigDecimal("entryentity.entrycredit"));
                }
            }
            // The summed sides equal the two cube values: 100 debit and 90 credit.
            assertEquals(0, new BigDecimal("100").compareTo(debit));
            assertEquals(0, new BigDecimal("90").compareTo(credit));
        }
    }
}
