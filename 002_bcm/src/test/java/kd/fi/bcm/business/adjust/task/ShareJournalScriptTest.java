/*
 * Shares a merge node's elimination journal onto the parent of the entity whose rule runs it, and
 * checks that sharing again replaces the earlier share. The host is booted with
 * AdjustMixSplitTest.SHARE_DATA. shareJournal then runs twice through runOnB2, once with 'Group'
 * and once with 'Entity_Group', with the pool drained between the two calls. The test then reads
 * back the single share, the link the source journal keeps to it, and the G2_B2 cell.
 */
package kd.fi.bcm.business.adjust.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * The rule function shareJournal: a rule of B2 in the elimination process shares the audited
 * elimination EL-1 of the merge node Group onto B2's parent G2; sharing again replaces that share.
 */
class ShareJournalScriptTest {

    /**
     * Each call builds a new connection and outline on M1 and a context whose common parameters
     * are id and number pairs (B2, FY2024, M01, MRpt, CNY, EJE). The script runs with that context
     * under the name "ctx", and the engine's return value is passed back as it is.
     */
    private static Object runOnB2(String script) {
        OlapConnection conn = new OlapConnection("M1");
        IOutline outline = Outline.create(conn);
        Map<String, Object> args = new HashMap<>();
        args.put("ctx", ComputingContext.create(conn, outline, new BizRuleExecParam.CommonParam().addCommonParamPair("Entity", 1006L, "B2")
                .addCommonParamPair("Year", 5001L, "FY2024").addCommonParamPair("Period", 6001L, "M01")
                .addCommonParamPair("Scenario", 7001L, "MRpt").addCommonParamPair("Currency", 4001L, "CNY")
                .addCommonParamPair("Process", 3001L, "EJE")));
        return new ComputingEngine(conn, outline).execute(script, args);
    }

    @Test
    void sharesTheSourceNodesEliminationOntoTheParentOfTheRulesEntity() throws InterruptedException {
        // Booting loads the data every later call and query reads, so it must come before the
        // first script run.
        Start.boot(AdjustMixSplitTest.SHARE_DATA);
        runOnB2("shareJournal('Group');");
        // the first share's source update (allshareorg) runs in the pool; it ends before the second share, as between two requests
        ThreadPoolImpl.awaitSubmitted();
        // The second share names the node by another form and is expected to replace the first,
        // which is why exactly one share is found below.
        Object result = runOnB2("shareJournal('Entity_Group');");
        // Shares are found by their extend field, which holds 600, the id of the source journal
        // that the query at the end reads.
        DynamicObjectCollection shares = QueryServiceHelper.query("bcm_rptadjust", "id,number,entity.number e,status,entrysource",
                new QFilter[]{new QFilter("extend", "=", 600L)});
        assertEquals(1, shares.size());
        assertEquals("G2", shares.get(0).getString("e"));
        assertEquals("3", shares.get(0).getString("status"));
        // The script's result is a JSON summary with a total, success and fail count and the
        // numbers of the shares made, here the one surviving share.
        assertEquals("{\"total\":1,\"success\":1,\"fail\":0,\"shares\":[\"" + shares.get(0).getString("number") + "\"]}", result.toString());
        assertEquals(shares.get(0).getLong("id"), QueryServiceHelper.queryOne("bcm_rptadjust", "shareentry.shareadjust s",
                new QFilter[]{new QFilter("id", "=", 600L)}).getLong("s"));
        // compareTo is used rather than equals, so a stored 70.00 still matches 70.
        assertEquals(0, new BigDecimal("70").compareTo(AdjTestData.cellValue("G2_B2", "Cash", "EJE")));
    }
}
