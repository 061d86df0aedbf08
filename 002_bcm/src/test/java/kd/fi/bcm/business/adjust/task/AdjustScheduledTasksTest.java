/*
 * Boots seeded adjustment data, runs three scheduler jobs by class name through Start.run, and
 * after each job reads the stored rows back to check what that job changed. All three jobs work on
 * the same booted data, so their order matters. The summary job runs after the org job has filled
 * in row 501. The log assertions count what is left once the clear job has run.
 */
package kd.fi.bcm.business.adjust.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjTestData;

/**
 * The adjustment jobs of the scheduler - storage orgs and merge nodes filled in on old
 * rows, sums recomputed from debit and credit with the stored sheet data cleared, and old
 * audit/send-back recompute logs deleted.
 */
class AdjustScheduledTasksTest {

    /**
     * Job parameter for the first two jobs: model 1 with one year, period and scenario id each,
     * the same ids that the explicitly added head 600 and row 601 carry.
     */
    static final String PERIOD = "{\"modelId\":1,\"yearIds\":[5001],\"periodIds\":[6001],\"scenarioIds\":[7001]}";

    /**
     * Row 501 starts with summoney 0 and its head with non-empty sheet data, so the later 100 and
     * the blank data can only come from the summary job. Of the three logs, only id 1 is both an
     * old log and of a recompute biz type. Id 2 is dated far ahead, and id 3 has another biz type.
     */
    static final String DATA = AdjTestData.model()
            .adjust(500, "ADJ-1", "1", ",\"data\":\"[1]\",\"spreadjson\":\"{}\"")
            .row(501, 500, 1002, 2101, "1", 100, 0, ",\"summoney\":0")
            .add("bcm_rptadjust", "{\"id\":600,\"number\":\"EL-1\",\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"entity\":1001,"
                    + "\"process\":\"EJE\",\"status\":\"1\"}")
            .add("bcm_rptadjustdata", "{\"id\":601,\"adjust\":600,\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"process\":3001,"
                    + "\"entity\":1003,\"account\":2101,\"debit\":5,\"credit\":0}")
            .add("bcm_error_log", "{\"id\":1,\"biztype\":\"分录审核重算\",\"createtime\":\"2020-01-01 00:00:00\"}")
            .add("bcm_error_log", "{\"id\":2,\"biztype\":\"分录打回重算\",\"createtime\":\"2099-01-01 00:00:00\"}")
            .add("bcm_error_log", "{\"id\":3,\"biztype\":\"other\",\"createtime\":\"2020-01-01 00:00:00\"}")
            .json();

    /**
     * Queries every bcm_rptadjustdata row with no filter, keyed by id, with the head's data field
     * aliased to "data". It is called again after each job to see the values stored by that job.
     */
    static Map<Long, DynamicObject> rows() {
        Map<Long, DynamicObject> rows = new HashMap<>();
        QueryServiceHelper.query("bcm_rptadjustdata", "id,olaporg,merge,summoney,adjust.data data", null).forEach(r -> rows.put(r.getLong("id"), r));
        return rows;
    }

    @Test
    void scheduledAdjustmentTasksRun() throws Exception {
        Start.boot(DATA);
        Start.run("task", "kd.fi.bcm.business.adjust.task.platDisPatchJobTask.AdjustOlapOrgUpGradleTask", PERIOD);
        Map<Long, DynamicObject> rows = rows();
        assertEquals("A", rows.get(501L).getString("olaporg"));
        assertEquals(1002L, rows.get(501L).getLong("merge"));
        // a row of a merge node's process is stored on the node's child the org belongs to
        assertEquals("Group_B", rows.get(601L).getString("olaporg"));
        assertEquals(1001L, rows.get(601L).getLong("merge"));

        // Expected afterwards: summoney is recomputed to 100, and the head's stored sheet data is
        // replaced by a single space.
        Start.run("task", "kd.fi.bcm.business.adjust.task.platDisPatchJobTask.AdjustSummoryUpGradleTask", PERIOD);
        rows = rows();
        assertEquals(0, rows.get(501L).getBigDecimal("summoney").compareTo(new java.math.BigDecimal("100")));
        assertEquals(" ", rows.get(501L).getString("data"));

        // The clear job gets an empty JSON parameter, since it is not limited to one period.
        Start.run("task", "kd.fi.bcm.business.adjust.task.platDisPatchJobTask.AdjustOlapLogClearTask", "{}");
        assertEquals(2, QueryServiceHelper.query("bcm_error_log", "id", new QFilter[]{new QFilter("id", "in", new Long[]{2L, 3L})}).size());
        // Two rows remain in total and both are ids 2 and 3, so log 1 is the only row removed.
        assertEquals(2, QueryServiceHelper.query("bcm_error_log", "id", null).size());
    }
}
