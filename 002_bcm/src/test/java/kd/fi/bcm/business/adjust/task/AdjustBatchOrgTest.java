/*
 * Runs the batch creation of adjustments from templates over a small org tree and checks which
 * adjustments get stored and which cells they book. Most tests boot DATA, sometimes with records
 * spliced into its JSON text, build an OrgTreeNode tree by hand, run UnitOrgTask and then query
 * bcm_rptadjust and the cube through AdjTestData. Two tests instead call
 * AdjustTemplateHelper.getAssignOrgNumToTempIdCache to see which templates an org is assigned for
 * a given model and template type.
 */
package kd.fi.bcm.business.adjust.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.task.batchOrgDisPatchTask.UnitOrgTask;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;

/**
 * Automatic adjustments generated over the org tree of Group from the common adjustment
 * template CT1 (assigned to Group's companies): every company whose adjustment period is open
 * gets an audited adjustment booked in the cube; C, whose period is closed, is reported.
 */
class AdjustBatchOrgTest {

    /**
     * Builds a period setting for one entity in scenario 7001, year 5001, period 6001, open when
     * the flag is true.
     */
    static String periodOpen(int id, int entity, boolean open) {
        return "{\"id\":" + id + ",\"model\":1,\"entity\":" + entity + ",\"scenario\":7001,\"year\":5001,\"period\":6001,\"entrystatus\":" + open + "}";
    }

    /**
     * Template 400 is of type 5 in catalog PrtAdjust, linked to scenario 7001 through group 1111,
     * with lines of 10 debit on Cash and 10 credit on Loan and fixed members 8009 and 9101 in
     * dimensions 107 and 108. It is assigned to entity 1001 with range 40, and the period settings
     * leave 1001, 1002 and 1003 open and 1004 closed.
     */
    static final String DATA = AdjTestData.model()
            .add("bcm_papertemplatecatalog", "{\"id\":10,\"number\":\"PrtAdjust\",\"model\":1,\"longnumber\":\"Root!PrtAdjust\"}")
            .add("bcm_tmplscenario", "{\"id\":402,\"model\":1,\"scenario\":7001,\"groupid\":1111,\"type\":\"1\",\"isexcept\":\"0\"}")
            .add("bcm_papertemplate", "{\"id\":400,\"number\":\"CT1\",\"name\":\"accrual\",\"model\":1,\"status\":\"1\",\"templatetype\":\"5\","
                    + "\"templatecatalog\":10,\"group\":1111,"
                    + "\"bussnesstype\":\"RAdj\",\"journaltype\":0,\"balancetype\":1,\"linkcreatetype\":\"0\","
                    + "\"data\":\"[{\\\"account\\\":\\\"Cash\\\",\\\"debit\\\":10},{\\\"account\\\":\\\"Loan\\\",\\\"credit\\\":10}]\","
                    + "\"commembentry\":[{\"comdimension\":107,\"commembid\":8009},{\"comdimension\":108,\"commembid\":9101}]}")
            .add("bcm_templateassignrecord", "{\"id\":401,\"model\":1,\"template\":400,\"entity\":1001,\"range\":\"40\",\"isexcept\":\"0\"}")
            .add("bcm_periodsetting", periodOpen(411, 1001, true))
            .add("bcm_periodsetting", periodOpen(412, 1002, true))
            .add("bcm_periodsetting", periodOpen(413, 1003, true))
            .add("bcm_periodsetting", periodOpen(414, 1004, false))
            .json();

    /** Adjustments (no eliminations) from the common adjustment template 400. */
    private static AdjustBatchCreateParam commonAdjustParam() {
        AdjustBatchCreateParam param = new AdjustBatchCreateParam();
        param.setScope(0);
        param.setCreateAdjust(true);
        param.setCommonPaperSelected(true);
        param.setCommonPaperIds(Collections.singleton(400L));
        return param;
    }

    @Test
    void generatesTheTemplatesAdjustmentsOverTheOrgTree() {
        Start.boot(DATA);
        OrgTreeNode group = new OrgTreeNode("1001", "Group", "Group");
        group.addChild(new OrgTreeNode("1002", "A", "A"));
        group.addChild(new OrgTreeNode("1003", "B", "B"));
        group.addChild(new OrgTreeNode("1004", "C", "C"));
        AdjustBatchCreateParam param = commonAdjustParam();
        AdjRecordLog log = new AdjRecordLog();
        // The first run's log is kept and the second run gets a fresh one, so the report on C
        // asserted below comes from the first run.
        new UnitOrgTask(new AdjustOperationContext(1L, 7001L, 5001L, 6001L), param, group, log).excute();
        // generated again, the earlier adjustments are replaced
        new UnitOrgTask(new AdjustOperationContext(1L, 7001L, 5001L, 6001L), param, group, new AdjRecordLog()).excute();

        Map<String, String> generated = new HashMap<>();
        // Two adjustments after two runs: one each for A and B, none for C with its closed period,
        // and none for Group although its period is open.
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjust", "id", null).size());
        QueryServiceHelper.query("bcm_rptadjust", "belongorg.number org,status,sourcetype,template", null)
                .forEach(r -> generated.put(r.getString("org"), r.getString("status") + "/" + r.getInt("sourcetype") + "/" + r.getLong("template")));
        // Status 3, source type 8, template 400: each generated adjustment is audited and points
        // back to its template.
        assertEquals("3/8/400", generated.get("A"), generated + " " + log);
        assertEquals("3/8/400", generated.get("B"), generated + " " + log);
        assertEquals(2, generated.size(), generated.toString());
        assertEquals(0, new BigDecimal("10").compareTo(AdjTestData.cellValue("A", "Cash")));
        assertEquals(0, new BigDecimal("10").compareTo(AdjTestData.cellValue("B", "Loan")));
        assertTrue(log.toString().contains("C|C"), log.toString());
    }

    @Test
    void theTemplatesAssignedAreTheOnesOfTheTypeAskedFor() {
        Start.boot(DATA);
        // Asked for INVELIM's template type A gets nothing; asked for PRTADJUST's it gets 400,
        // which is assigned to its parent 1001.
        assertTrue(AdjustTemplateHelper.getAssignOrgNumToTempIdCache(1L, 7001L, "A", TemplateCatalogEnum.INVELIM.getTemplatetype()).isEmpty());
        // The HashSet makes the comparison independent of the returned collection's type and
        // order.
        assertEquals(Collections.singleton(400L), new HashSet<>(
                AdjustTemplateHelper.getAssignOrgNumToTempIdCache(1L, 7001L, "A", TemplateCatalogEnum.PRTADJUST.getTemplatetype())));
    }

    @Test
    void eachModelsAssignmentsAreResolvedWithItsOwnEntityDimension() {
        // model M2 has no dimensions yet
        Start.boot(DATA.replace("\"bcm_model\":[", "\"bcm_model\":[{\"id\":2,\"number\":\"M2\",\"shownumber\":\"M2\"},"));
        // Model 2 resolves no assignment, and its presence leaves model 1's result unchanged.
        assertTrue(AdjustTemplateHelper.getAssignOrgNumToTempIdCache(2L, 7001L, "A", TemplateCatalogEnum.PRTADJUST.getTemplatetype()).isEmpty());
        assertEquals(Collections.singleton(400L), new HashSet<>(
                AdjustTemplateHelper.getAssignOrgNumToTempIdCache(1L, 7001L, "A", TemplateCatalogEnum.PRTADJUST.getTemplatetype())));
    }

    @Test
    void aChildThatIsNoMemberDoesNotHoldUpItsParent() {
        Start.boot(DATA);
        OrgTreeNode group = new OrgTreeNode("1001", "Group", "Group");
        group.addChild(new OrgTreeNode("1002", "A", "A"));
        // Entity 1099 is in the tree but not in the data.
        group.addChild(new OrgTreeNode("1099", "Gone", "Gone"));
        AdjustBatchCreateParam param = commonAdjustParam();
        AdjRecordLog log = new AdjRecordLog();
        // The run has to finish within 30 seconds; assertTimeoutPreemptively runs it on another
        // thread and abandons it on timeout.
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> new UnitOrgTask(new AdjustOperationContext(1L, 7001L, 5001L, 6001L), param, group, log).excute());
        // Only A gets an adjustment; the unknown child gets none and does not stop A's.
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjust", "id", null).size(), log.toString());
    }

    @Test
    void aTemplatesEntityMemberGivesWayToTheGeneratedCompany() {
        // The template gains a fixed member 1003 in dimension 100, the dimension the entity
        // members of the data belong to.
        Start.boot(DATA.replace("\"commembentry\":[{\"comdimension\":107", "\"commembentry\":[{\"comdimension\":100,\"commembid\":1003},{\"comdimension\":107"));
        OrgTreeNode group = new OrgTreeNode("1001", "Group", "Group");
        group.addChild(new OrgTreeNode("1002", "A", "A"));
        AdjustBatchCreateParam param = commonAdjustParam();
        AdjRecordLog log = new AdjRecordLog();
        new UnitOrgTask(new AdjustOperationContext(1L, 7001L, 5001L, 6001L), param, group, log).excute();
        // The template's entity 1003 is ignored: nothing is booked for B, and A's adjustment books
        // on A.
        assertEquals(null, AdjTestData.cellValue("B", "Cash"));
        assertEquals(0, new BigDecimal("10").compareTo(AdjTestData.cellValue("A", "Cash")), log.toString());
    }

    @Test
    void eliminationsOfAMergeNodeWithoutItsChildren() {
        // Adds template 420 of business type EJE whose lines name their own entities, A with 7
        // debit on Cash and B with 7 credit on Loan, assigned to 1001 with range 10.
        Start.boot(DATA.replace("\"bcm_papertemplate\":[", "\"bcm_papertemplate\":[{\"id\":420,\"number\":\"CT2\",\"name\":\"elimination\","
                + "\"model\":1,\"status\":\"1\",\"templatetype\":\"5\",\"templatecatalog\":10,\"group\":1111,\"bussnesstype\":\"EJE\","
                + "\"journaltype\":0,\"balancetype\":1,\"linkcreatetype\":\"0\",\"data\":\"[{\\\"entity\\\":\\\"A\\\",\\\"account\\\":"
                + "\\\"Cash\\\",\\\"debit\\\":7},{\\\"entity\\\":\\\"B\\\",\\\"account\\\":\\\"Loan\\\",\\\"credit\\\":7}]\","
                + "\"commembentry\":[{\"comdimension\":107,\"commembid\":8009},{\"comdimension\":108,\"commembid\":9101}]},")
                .replace("\"bcm_templateassignrecord\":[", "\"bcm_templateassignrecord\":[{\"id\":421,\"model\":1,\"template\":420,"
                        + "\"entity\":1001,\"range\":\"10\",\"isexcept\":\"0\"},"));
        OrgTreeNode group = new OrgTreeNode("1001", "Group", "Group");
        group.addChild(new OrgTreeNode("1002", "A", "A"));
        // Only eliminations are requested from the common templates, with no template ids given.
        AdjustBatchCreateParam param = new AdjustBatchCreateParam();
        param.setCreateElim(true);
        param.setCommonPaperSelected(true);
        AdjRecordLog log = new AdjRecordLog();
        new UnitOrgTask(new AdjustOperationContext(1L, 7001L, 5001L, 6001L), param, group, log).excute();

        Map<String, String> generated = new HashMap<>();
        QueryServiceHelper.query("bcm_rptadjust", "belongorg.number org,entity.number e,process,template", null)
                .forEach(r -> generated.put(r.getString("org"), r.getString("e") + "/" + r.getString("process") + "/" + r.getLong("template")));
        // Exactly one elimination: it belongs to Group, is booked on Group with process EJE and
        // comes from template 420, while A, though in the tree, gets nothing.
        assertEquals("{Group=Group/EJE/420}", generated.toString(), log.toString());
        // Its rows land on the merge node's children named by the lines, Group_B included although
        // B is not in the tree.
        assertEquals(0, new BigDecimal("7").compareTo(AdjTestData.cellValue("Group_A", "Cash", "EJE")));
        assertEquals(0, new BigDecimal("7").compareTo(AdjTestData.cellValue("Group_B", "Loan", "EJE")));
    }
}
