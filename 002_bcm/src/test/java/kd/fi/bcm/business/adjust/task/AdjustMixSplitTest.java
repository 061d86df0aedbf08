/*
 * Tests two batch tasks. MixOperationTask merges saved adjustments of one company into a new one,
 * and SpiltShareOperationTask shares an audited elimination of Group onto its sub-group G2. Every
 * task is wired by run in the same order (context, ids, params, a fresh AdjRecordLog) and then
 * doJob is called, and the returned log is used in the assertion messages. The results are read
 * from the adjustment heads and rows, the permission-class links, and one cube cell. The merge
 * tests cover the outcome, the permission class and the refused pairs. The share tests cover the
 * share itself, re-sharing without period control, and re-sharing with CM012 while refusing other
 * adjustments.
 */
package kd.fi.bcm.business.adjust.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.task.batchOperationTask.IBatchOperationTask;
import kd.fi.bcm.business.adjust.task.batchOperationTask.MixOperationTask;
import kd.fi.bcm.business.adjust.task.batchOperationTask.SpiltShareOperationTask;

/**
 * Two saved adjustments of company A merged into one new adjustment that holds all their
 * rows (the old ones go); an audited elimination of the merge node Group whose rows all belong to
 * the sub-group G2 split-shared onto G2.
 */
class AdjustMixSplitTest {

    /**
     * Both adjustments belong to A (1002), are saved (status "1") and use groupnum "1". Only 500
     * has the name "first".
     */
    static final String DATA = AdjTestData.model()
            .adjust(500, "ADJ-1", "1", ",\"name\":\"first\"")
            .row(501, 500, 1002, 2101, "1", 100, 0, "")
            .row(502, 500, 1002, 2102, "1", 0, 100, "")
            .adjust(510, "ADJ-2", "1", ",\"name\":\"second\"")
            .row(511, 510, 1002, 2101, "1", 20, 0, "")
            .row(512, 510, 1002, 2102, "1", 0, 20, "")
            .json();

    /**
     * Builds an entity member of dimension 100. level is the number of "!"-separated parts of
     * longNumber, so "Entity!Group!G2" gives 3. dseq equals the id, and isindependentorg follows
     * leaf.
     */
    static String org(int id, String number, int parent, String longNumber, boolean leaf) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + number + "\",\"model\":1,\"dimension\":100,\"parent\":" + parent
                + ",\"longnumber\":\"" + longNumber + "\",\"level\":" + longNumber.split("!").length + ",\"isleaf\":" + leaf + ",\"dseq\":" + id
                + ",\"storagetype\":\"1\",\"currency\":4001,\"isindependentorg\":" + leaf + "}";
    }

    /**
     * Builds a row of elimination 600 on merge node 1001 with olaporg "Group_G2". summoney is
     * debit minus credit, so (70, 0) gives 70 and (0, 70) gives -70.
     */
    static String eliminationRow(int id, int entity, int account, int debit, int credit) {
        return "{\"id\":" + id + ",\"adjust\":600,\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"process\":3001,"
                + "\"entity\":" + entity + ",\"merge\":1001,\"olaporg\":\"Group_G2\",\"currency\":4001,\"account\":" + account
                + ",\"internalcompany\":8009,\"changetype\":9101,\"debit\":" + debit + ",\"credit\":" + credit + ",\"summoney\":"
                + (debit - credit) + ",\"isdefaultcurrency\":true,\"groupnum\":\"1\",\"dseq\":\"" + id + "\",\"entrysource\":\"3\",\"entryrowtype\":\"0\"}";
    }

    /** Group has the sub-group G2 over B2 and C2; EL-1 eliminates between B2 and C2 on Group. */
    static final String SHARE_DATA = AdjTestData.model()
            .add("bcm_entitymembertree", org(1005, "G2", 1001, "Entity!Group!G2", false))
            .add("bcm_entitymembertree", org(1006, "B2", 1005, "Entity!Group!G2!B2", true))
            .add("bcm_entitymembertree", org(1007, "C2", 1005, "Entity!Group!G2!C2", true))
            .add("bcm_rptadjust", "{\"id\":600,\"number\":\"EL-1\",\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,"
                    + "\"entity\":1001,\"process\":\"EJE\",\"status\":\"3\",\"entrysource\":\"0\",\"sourcetype\":1,\"balancetype\":1}")
            .add("bcm_rptadjustdata", eliminationRow(601, 1006, 2101, 70, 0))
            .add("bcm_rptadjustdata", eliminationRow(602, 1007, 2102, 0, 70))
            .json();

    /**
     * Context, ids, params and log are set before doJob, and a new log per call keeps counts from
     * separate runs apart.
     */
    static AdjRecordLog run(IBatchOperationTask task, AdjustOperationContext ctx, Map<String, Object> params, Long... ids) {
        task.set_ctx(ctx);
        task.setPkIds(Arrays.asList(ids));
        task.setUserDefineParam(params);
        AdjRecordLog log = new AdjRecordLog();
        task.setLog(log);
        task.doJob();
        return log;
    }

    @Test
    void mergesTwoAdjustmentsIntoOne() {
        Start.boot(DATA);
        AdjRecordLog log = run(new MixOperationTask(), new AdjustOperationContext(1L, 7001L, 5001L, 6001L), new HashMap<>(), 500L, 510L);
        // After the merge, the only head left must be a new one, so both sources were removed.
        DynamicObjectCollection heads = QueryServiceHelper.query("bcm_rptadjust", "id,name,status,sourcetype", null);
        assertEquals(1, heads.size(), log.toString());
        DynamicObject merged = heads.get(0);
        assertTrue(merged.getLong("id") != 500L && merged.getLong("id") != 510L);
        // The merged name is the first source's name plus the suffix shown.
        assertEquals("first_融合", merged.getString("name"));
        Set<String> groups = new TreeSet<>();
        QueryServiceHelper.query("bcm_rptadjustdata", "adjust,groupnum", null).forEach(r -> {
            assertEquals(merged.getLong("id"), r.getLong("adjust"));
            groups.add(r.getString("groupnum"));
        });
        // Each groupnum gets its source number as a prefix, so the two groups "1" stay apart as
        // 1_ADJ-1 and 1_ADJ-2. The TreeSet gives a sorted string to compare.
        assertEquals("[1_ADJ-1, 1_ADJ-2]", groups.toString());
        // The count is one per merged source.
        assertEquals(2, log.getSuccessConut().get());
    }

    @Test
    void theMergedAdjustmentTakesOverThePermissionClassWhenRunFromTheStart() throws Exception {
        Start.boot(AdjTestData.model()
                .adjust(500, "ADJ-1", "1", "").row(501, 500, 1002, 2101, "1", 100, 0, "")
                .adjust(510, "ADJ-2", "1", "").row(511, 510, 1002, 2101, "1", 20, 0, "")
                .add("bcm_permclass", "{\"id\":800,\"number\":\"PC1\",\"model\":1}")
                .add("bcm_permclass_entity", "{\"id\":801,\"model\":1,\"entityname\":\"bcm_rptadjust\",\"permclass\":800,\"entityid\":500}")
                .json());
        // The task is driven by name through Start.run: set_ctx, setPkIds, setLog and doJob with
        // their arguments, and the record log comes back from getRecordLog.
        AdjRecordLog log = (AdjRecordLog) Start.run("call", MixOperationTask.class.getName() + ".getRecordLog", "[]",
                "{\"set_ctx\": [[1,7001,5001,6001]], \"setPkIds\": [[500,510]], \"setLog\": [[]], \"doJob\": []}");
        assertEquals(2, log.getSuccessConut().get(), log.toString());
        long merged = QueryServiceHelper.queryOne("bcm_rptadjust", "id", null).getLong("id");
        // The permission-class link 801 that named source 500 must now name the merged adjustment.
        assertEquals(merged, QueryServiceHelper.queryOne("bcm_permclass_entity", "entityid", new QFilter("id", "=", 801L).toArray()).getLong("entityid"));
    }

    @Test
    void refusesToMergeWhatDoesNotMatch() {
        Start.boot(AdjTestData.model()
                .adjust(500, "ADJ-1", "1", "").row(501, 500, 1002, 2101, "1", 1, 0, "")
                .adjust(510, "YEARLY", "1", ",\"journaltype\":2").row(511, 510, 1002, 2101, "1", 1, 0, "")
                .adjust(520, "AUDITED", "3", "").row(521, 520, 1002, 2101, "1", 1, 0, "")
                .adjust(530, "OTHER-ORG", "1", "").row(531, 530, 1003, 2101, "1", 1, 0, "")
                .json());
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 7001L, 5001L, 6001L);
        // A single id must be refused with the log text checked here.
        AdjRecordLog log = run(new MixOperationTask(), ctx, new HashMap<>(), 500L);
        assertTrue(log.toString().contains("少于两个"), log.toString());
        // 500 is paired in turn with a yearly adjustment (journaltype 2), an audited one and one
        // of B (1003); each pair must merge nothing.
        for (Long other : new Long[]{510L, 520L, 530L}) {
            log = run(new MixOperationTask(), ctx, new HashMap<>(), 500L, other);
            assertEquals(0, log.getSuccessConut().get(), log.toString());
        }
        // Only the last log, from the pair with 530, is checked for the org text.
        assertTrue(log.toString().contains("明细组织"), log.toString());
        // Nothing was removed or moved: all four heads remain, and row 501 still belongs to 500.
        assertEquals(4, QueryServiceHelper.query("bcm_rptadjust", "id", null).size());
        assertEquals(500L, QueryServiceHelper.queryOne("bcm_rptadjustdata", "adjust", new QFilter("id", "=", 501L).toArray()).getLong("adjust"));
    }

    @Test
    void splitSharesAnEliminationOntoTheSubGroup() {
        Start.boot(SHARE_DATA);
        Map<String, Object> params = new HashMap<>();
        // mergeorg 1001 is the merge node Group that the elimination sits on.
        params.put("mergeorg", 1001L);
        AdjRecordLog log = run(new SpiltShareOperationTask(), new AdjustOperationContext(1L, 7001L, 5001L, 6001L), params, 600L);
        DynamicObjectCollection shares = QueryServiceHelper.query("bcm_rptadjust", "id,entity.number e,status,entrysource,extend",
                new QFilter[]{new QFilter("id", "!=", 600L)});
        // Every head other than 600 is a share, and there must be one, on G2.
        assertEquals(1, shares.size(), log.toString());
        assertEquals("G2", shares.get(0).getString("e"));
        assertEquals("3", shares.get(0).getString("status"));
        assertEquals("1", shares.get(0).getString("entrysource"));
        // The share is audited, has entrysource "1", points back to 600 through extend, and holds
        // both elimination rows.
        assertEquals(600L, shares.get(0).getLong("extend"));
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter[]{new QFilter("adjust", "=", shares.get(0).getLong("id"))}).size());
        // the source keeps the relation to its share
        assertEquals(shares.get(0).getLong("id"), QueryServiceHelper.queryOne("bcm_rptadjust", "shareentry.shareadjust s",
                new QFilter[]{new QFilter("id", "=", 600L)}).getLong("s"));
        assertEquals(1, log.getSuccessConut().get());
        // without period control (CM012) sharing again replaces the share, whatever the orgs' periods
        log = run(new SpiltShareOperationTask(), new AdjustOperationContext(1L, 7001L, 5001L, 6001L), params, 600L);
        assertEquals(1, log.getSuccessConut().get(), log.toString());
        // After sharing again, there is still exactly one head extending 600.
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("extend", "=", 600L)}).size());
    }

    /**
     * Builds a period setting that marks the entity's period 6001 as open for entry in scenario
     * 7001 and year 5001.
     */
    static String periodOpen(int entity) {
        return "{\"model\":1,\"entity\":" + entity + ",\"scenario\":7001,\"year\":5001,\"period\":6001,\"entrystatus\":true}";
    }

    @Test
    void splitSharingAgainReplacesTheShareAndRefusesOthers() {
        // These replace calls only work if the booted JSON contains the exact texts
        // "\"bcm_rptadjust\":[", "\"bcm_rptadjustdata\":[" and "\"bcm_model\":["; if one is
        // absent, nothing is inserted and nothing reports it. The inserted 610 is an audited RAdj
        // adjustment of A, and 620 is a saved EJE adjustment of Group.
        Start.boot(SHARE_DATA.replace("\"bcm_rptadjust\":[", "\"bcm_rptadjust\":["
                + "{\"id\":610,\"number\":\"SINGLE\",\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"entity\":1002,"
                + "\"process\":\"RAdj\",\"status\":\"3\",\"entrysource\":\"0\",\"sourcetype\":1,\"balancetype\":1},"
                + "{\"id\":620,\"number\":\"SAVED\",\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"entity\":1001,"
                + "\"process\":\"EJE\",\"status\":\"1\",\"entrysource\":\"0\",\"sourcetype\":1,\"balancetype\":1},")
                .replace("\"bcm_rptadjustdata\":[", "\"bcm_rptadjustdata\":["
                        + eliminationRow(611, 1006, 2101, 1, 0).replace("\"adjust\":600", "\"adjust\":610") + ","
                        + eliminationRow(621, 1006, 2101, 1, 0).replace("\"adjust\":600", "\"adjust\":620") + ",")
                // with period control on (CM012), the orgs whose shares are replaced must have their period open
                .replace("\"bcm_model\":[", "\"bcm_configsetting\":[{\"number\":\"CM012\",\"model\":1,\"config\":\"1\"}],"
                        + "\"bcm_periodsetting\":[" + periodOpen(1001) + "," + periodOpen(1005) + "],\"bcm_model\":["));
        Map<String, Object> params = new HashMap<>();
        params.put("mergeorg", 1001L);
        // A first share is made so that the run below has a share to replace.
        run(new SpiltShareOperationTask(), new AdjustOperationContext(1L, 7001L, 5001L, 6001L), params, 600L);
        AdjRecordLog log = run(new SpiltShareOperationTask(), new AdjustOperationContext(1L, 7001L, 5001L, 6001L), params, 600L, 610L, 620L);
        // Of 600, 610 and 620, only 600 succeeds, and the log holds both texts checked here for
        // the refused two.
        assertEquals(1, log.getSuccessConut().get(), log.toString());
        assertTrue(log.toString().contains("单体过程") && log.toString().contains("审核状态"), log.toString());
        DynamicObjectCollection shares = QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("extend", "=", 600L)});
        assertEquals(1, shares.size());
        // The source still has a single share entry, not one per run.
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjust", "shareentry.shareadjust s", new QFilter[]{new QFilter("id", "=", 600L)}).size());
        // Reads the cube cell G2_B2/Cash in process EJE: it holds the 70 of row 601 after the
        // replacement.
        assertEquals(0, new BigDecimal("70").compareTo(AdjTestData.cellValue("G2_B2", "Cash", "EJE")));
    }
}
