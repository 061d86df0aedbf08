/*
 * Seeds a model with adjustments, their rows, a linkage mapping and cube cells, then runs the
 * clear paths for adjustments and checks what remains. The paths are the system's clear, the
 * user's operation object with its group-level clear, and the user's batch clear. Each test boots
 * its seed before acting. It then reads the results back through queries on adjustments, their
 * rows and the mapping, and through the cube values that AdjTestData reports.
 */
package kd.fi.bcm.business.adjust.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import com.google.common.collect.HashMultimap;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;

/**
 * The system's clear of an audited source adjustment takes its share adjustment (booked on B) and its
 * linkage adjustment with it, clears their cells from the cube and drops the linkage mapping.
 */
class AdjustClearTest {

    /**
     * The cube cells start as the sums of the seeded rows. A Cash is 105: 100 from adjustment 600
     * and 5 from 630. So after 600 is cleared, only 5 should remain. Adjustment 600 names 610 as
     * its share adjustment and 620 as its linkage adjustment, and mapping 690 ties 600 to 620.
     */
    static final String DATA = AdjTestData.model()
            .adjust(600, "SRC", "3", ",\"linkagelinksource\":620,\"shareentry\":[{\"shareadjust\":610,\"shareorg\":1003}]")
            .row(601, 600, 1002, 2101, "1", 100, 0, ",\"olaporg\":\"A\"")
            .row(602, 600, 1002, 2102, "1", 0, 100, ",\"olaporg\":\"A\"")
            .adjust(610, "SHARE", "3", ",\"entrysource\":\"1\",\"sourcetype\":5")
            .row(611, 610, 1003, 2101, "1", 40, 0, ",\"olaporg\":\"B\"")
            .row(612, 610, 1003, 2102, "1", 0, 40, ",\"olaporg\":\"B\"")
            .adjust(620, "LINK", "3", ",\"entrysource\":\"2\",\"sourcetype\":3")
            .row(621, 620, 1004, 2101, "1", 7, 0, ",\"olaporg\":\"C\"")
            .row(622, 620, 1004, 2102, "1", 0, 7, ",\"olaporg\":\"C\"")
            .adjust(630, "OTHER", "3", "")
            .row(631, 630, 1002, 2101, "1", 5, 0, ",\"olaporg\":\"A\"")
            .row(632, 630, 1002, 2102, "1", 0, 5, ",\"olaporg\":\"A\"")
            .add("bcm_linkadjust_mapping", "{\"id\":690,\"model\":1,\"elim\":600,\"elimentry\":601,\"linkid\":620}")
            .cell("A", "Cash", 105).cell("A", "Loan", 105).cell("B", "Cash", 40).cell("C", "Cash", 7)
            .json();

    /**
     * Counts headers in bcm_rptadjust by their own id, and rows in any other entity by their
     * adjust field. For example, count("bcm_rptadjustdata", 600L) matches rows 601 and 602 here.
     */
    static int count(String entity, Object... ids) {
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(entity.equals("bcm_rptadjust") ? "id" : "adjust", "in", Arrays.asList(ids))}).size();
    }

    @Test
    void deletesTheSourceWithItsShareAndLinkageAdjustments() {
        Start.boot(DATA);
        // Discards the logs written while booting, so the final log check sees only what the clear
        // writes.
        AdjTestData.takeLogs();
        OperationResult result = AdjustClearServiceHelper.batchDeleteAutoAdjust("test", 1L, 7001L, 5001L, 6001L, Arrays.asList(600L));
        assertTrue(result.getSuccessPkIds().contains(600L), result.getAllErrorInfo().toString());
        assertEquals(0, count("bcm_rptadjust", 600L, 610L, 620L));
        assertEquals(0, count("bcm_rptadjustdata", 600L, 610L, 620L));
        assertTrue(QueryServiceHelper.query("bcm_linkadjust_mapping", "id", null).isEmpty());
        // the cube keeps only the adjustment that stays
        assertEquals(0, new BigDecimal("5").compareTo(AdjTestData.cellValue("A", "Cash")));
        assertNull(AdjTestData.cellValue("B", "Cash"));
        assertNull(AdjTestData.cellValue("C", "Cash"));
        assertEquals(1, count("bcm_rptadjust", 630L));
        // The clear must log its batch outcome for the single source adjustment it was given.
        assertTrue(AdjTestData.takeLogs().stream().anyMatch(log -> log.contains("1条，成功1条")));
    }

    /**
     * Adjustment 600 is audited and carries two groups of rows worth 100 and 30, which together
     * make the 130 in each A cell. Adjustment 610 is only saved, and the mapping refers to it.
     */
    static final String GROUPS = AdjTestData.model()
            .adjust(600, "AUDITED", "3", "")
            .row(601, 600, 1002, 2101, "1", 100, 0, ",\"olaporg\":\"A\"")
            .row(602, 600, 1002, 2102, "1", 0, 100, ",\"olaporg\":\"A\"")
            .row(603, 600, 1002, 2101, "2", 30, 0, ",\"olaporg\":\"A\"")
            .row(604, 600, 1002, 2102, "2", 0, 30, ",\"olaporg\":\"A\"")
            .adjust(610, "SAVED", "1", "")
            .row(611, 610, 1003, 2101, "1", 9, 0, "")
            .add("bcm_linkadjust_mapping", "{\"id\":690,\"model\":1,\"elim\":610,\"elimentry\":611,\"linkid\":0}")
            .cell("A", "Cash", 130).cell("A", "Loan", 130)
            .json();

    @Test
    void userDeletesOnlyUnauditedAdjustmentsAndGroupsLeaveTheCube() {
        Start.boot(GROUPS);
        AdjustClearOperation clear = new AdjustClearOperation(1L, 7001L, 5001L, 6001L, Arrays.asList(600L, 610L));
        clear.excute();
        // Only the unaudited 610 succeeds; 600 is rejected with an error message instead.
        assertEquals(Arrays.asList(610L), clear.getOperationResult().getSuccessPkIds());
        assertTrue(clear.getOperationResult().getAllErrorInfo().get(0).getMessage().contains("不支持"));
        assertEquals(1, count("bcm_rptadjust", 600L, 610L));
        assertEquals(0, count("bcm_rptadjustdata", 610L));
        // The mapping is removed because its elim, 610, was deleted.
        assertTrue(QueryServiceHelper.query("bcm_linkadjust_mapping", "id", null).isEmpty());

        // the rows of group 2 of the audited adjustment go, and the cube keeps only group 1
        HashMultimap<Long, String> groups = HashMultimap.create();
        groups.put(600L, "2");
        // Clears one group of an audited adjustment through the system's group clear, which the
        // user's operation above refused to touch.
        AdjustClearServiceHelper.batchDeleteAutoAdjustGroup("test", 1L, 7001L, 5001L, 6001L, groups);
        // Of 600's four rows, only group 1 (rows 601 and 602) is left, and the header keeps its
        // audited status.
        assertEquals(2, count("bcm_rptadjustdata", 600L));
        assertEquals("3", QueryServiceHelper.queryOne("bcm_rptadjust", "status", new QFilter("id", "=", 600L).toArray()).getString("status"));
        // 130 minus group 2's 30 gives 100 in both A cells.
        assertEquals(0, new BigDecimal("100").compareTo(AdjTestData.cellValue("A", "Cash")));
        assertEquals(0, new BigDecimal("100").compareTo(AdjTestData.cellValue("A", "Loan")));
    }

    @Test
    void theUsersClearKeepsAnAuditedAdjustment() {
        Start.boot(GROUPS);
        OperationResult result = AdjustClearServiceHelper.batchDeleteAdjust("test", 1L, 7001L, 5001L, 6001L, Arrays.asList(600L, 610L));
        assertEquals(Arrays.asList(610L), result.getSuccessPkIds());
        assertEquals(1, count("bcm_rptadjust", 600L, 610L));
        // Adjustment 600 stays, so its 130 stays in the cube. Row 611 of 610 carries no olaporg
        // and no cell was seeded for it, so deleting 610 leaves A Cash unchanged.
        assertEquals(0, new BigDecimal("130").compareTo(AdjTestData.cellValue("A", "Cash")));
    }
}
