/*
 * Drives adjustments through the flow operations at model 1, scenario 7001, year 5001, period 6001
 * and checks each adjustment's stored status, the cube cells and the error messages it collected.
 * run picks AdjustFlowCancelOperation for send-back and the two cancels and AdjustFlowOperation
 * otherwise, executes it and returns it, after which status and errors read the outcome back.
 * Tests that need data call Start.boot first; one test switches the current user in RequestContext
 * and sets it back to 1001 in a finally block.
 */
package kd.fi.bcm.business.adjust.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustFlowStatusStrategy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * An adjustment goes through the flow - submitted, ratified, audited (its rows written
 * into the cube) and sent back (taken out again), and submit and ratify are cancelled.
 */
class AdjustFlowTest {

    /**
     * Adjustment 500 in status 1 with a balanced pair of rows of 100 on entity 1002, a debit on
     * account 2101 and a credit on 2102.
     */
    static final String DATA = AdjTestData.model()
            .adjust(500, "ADJ-1", "1", "")
            .row(501, 500, 1002, 2101, "1", 100, 0, "")
            .row(502, 500, 1002, 2102, "1", 0, 100, "")
            .json();

    /** Adjustments the flow's rules refuse to move, beside 500. */
    static AdjTestData rules() {
        // Each extra adjustment breaks one rule: 510 is in status 0, 530 has a row with account 0,
        // 540 has source type 5, 550 is already in status 2 with submitter 1002, and 560, 570 and
        // 590 sit on entities 1003, 1002 and 1004. The merge control record archives entity 1004,
        // and user 1002 gets a permission record on entity 1003 that the permission check is
        // expected to refuse.
        return AdjTestData.model()
                .adjust(500, "ADJ-1", "1", "")
                .row(501, 500, 1002, 2101, "1", 100, 0, "")
                .row(502, 500, 1002, 2102, "1", 0, 100, "")
                .adjust(510, "TEMP", "0", "")
                .row(511, 510, 1002, 2101, "1", 1, 0, "")
                .adjust(530, "NOACCOUNT", "1", "")
                .row(531, 530, 1002, 0, "1", 1, 0, "")
                .adjust(540, "SHARE", "1", ",\"sourcetype\":5")
                .row(541, 540, 1002, 2101, "1", 1, 0, "")
                .adjust(550, "OTHERS", "2", ",\"submitter\":1002")
                .row(551, 550, 1002, 2101, "1", 1, 0, "")
                .adjust(560, "ON-B", "1", "")
                .row(561, 560, 1003, 2101, "1", 1, 0, "")
                .adjust(570, "ON-A", "1", "")
                .row(571, 570, 1002, 2101, "1", 1, 0, "")
                .adjust(590, "ON-C", "1", "")
                .row(591, 590, 1004, 2101, "1", 1, 0, "")
                .add("bcm_mergecontrol", "{\"id\":592,\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"entity\":1004,"
                        + "\"currencynumber\":\"CNY\",\"archivestatus\":\"D\"}")
                .add("bos_user", "{\"id\":1002,\"number\":\"u2\"}")
                .add("bcm_memberperm", "{\"id\":580,\"model\":1,\"user\":1002,\"dimension\":100,\"memberid\":1003,\"perm\":1}");
    }

    static String status(long id) {
        // The tests expect status 1 for saved, 2 submitted, 5 ratified, 3 audited and 4 sent back.
        return QueryServiceHelper.queryOne("bcm_rptadjust", "status", new QFilter("id", "=", id).toArray()).getString("status");
    }

    static AdjustFlowOperation run(AdjustOperTypeEnum type) {
        return run(type, 500L);
    }

    static String errors(AdjustFlowOperation op, long id) {
        // Collects the messages of all errors that contain the adjustment's number; the match is
        // by substring, so a number contained in another would pick up that one's messages too,
        // and the number is queried again for each error.
        StringBuilder sb = new StringBuilder();
        op.getOperationResult().getAllErrorInfo().stream().filter(e -> e.getMessage().contains(QueryServiceHelper.queryOne("bcm_rptadjust",
                "number", new QFilter("id", "=", id).toArray()).getString("number"))).forEach(e -> sb.append(e.getMessage()));
        return sb.toString();
    }

    static AdjustFlowOperation run(AdjustOperTypeEnum type, Long... ids) {
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 7001L, 5001L, 6001L);
        AdjustFlowOperation op = type == AdjustOperTypeEnum.BACKOPERATION || type == AdjustOperTypeEnum.CANCELCOMITOPERATION
                || type == AdjustOperTypeEnum.CANCELRATIFYOPERATION
                ? new AdjustFlowCancelOperation(ctx, Arrays.asList(ids), type) : new AdjustFlowOperation(ctx, Arrays.asList(ids), type);
        op.excute();
        return op;
    }

    @Test
    void submitRatifyAuditAndSendBack() {
        Start.boot(DATA);
        // Drains the logs written so far, so the first log taken after submitting is the submit's
        // own.
        AdjTestData.takeLogs();
        AdjustFlowOperation op = run(AdjustOperTypeEnum.COMITOPERATION);
        assertTrue(op.getOperationResult().getSuccessPkIds().contains(500L), op.getOperationResult().getAllErrorInfo().toString());
        assertEquals("2", status(500));
        // The submit log reports one record and one success.
        assertTrue(AdjTestData.takeLogs().get(0).contains("1条，成功1条"));
        run(AdjustOperTypeEnum.RATIFYOPERATION);
        assertEquals("5", status(500));
        run(AdjustOperTypeEnum.CANCELRATIFYOPERATION);
        assertEquals("2", status(500));
        run(AdjustOperTypeEnum.RATIFYOPERATION);
        run(AdjustOperTypeEnum.AUDITOPERATION);
        assertEquals("3", status(500));
        // Auditing writes both rows into the cube, and the credit of 100 on Loan also reads back
        // as 100.
        assertEquals(0, new BigDecimal("100").compareTo(AdjTestData.cellValue("A", "Cash")));
        assertEquals(0, new BigDecimal("100").compareTo(AdjTestData.cellValue("A", "Loan")));
        run(AdjustOperTypeEnum.BACKOPERATION);
        assertEquals("4", status(500));
        assertNull(AdjTestData.cellValue("A", "Cash"));
    }

    @Test
    void flowStepsRefuseWhatTheirRulesForbid() {
        Start.boot(rules().json());
        // Of the five, only 500 breaks no rule; each refused one keeps its status, as 510 and 530
        // show.
        AdjustFlowOperation op = run(AdjustOperTypeEnum.COMITOPERATION, 500L, 510L, 530L, 540L, 590L);
        assertEquals(Arrays.asList(500L), op.getOperationResult().getSuccessPkIds());
        assertTrue(errors(op, 510).contains("不支持"), errors(op, 510));
        assertTrue(errors(op, 530).contains("成员为空"), errors(op, 530));
        assertTrue(errors(op, 540).contains("仅支持“打回”"), errors(op, 540));
        assertTrue(errors(op, 590).contains("已归档"), errors(op, 590));
        assertEquals("0", status(510));
        assertEquals("1", status(530));

        // only the submitter cancels a submit, which clears the submitter again
        op = run(AdjustOperTypeEnum.CANCELCOMITOPERATION, 500L, 550L);
        assertEquals(Arrays.asList(500L), op.getOperationResult().getSuccessPkIds());
        assertTrue(errors(op, 550).contains("只有提交人"), errors(op, 550));
        assertEquals("1", status(500));
        assertEquals(0L, QueryServiceHelper.queryOne("bcm_rptadjust", "submitter", new QFilter("id", "=", 500L).toArray()).getLong("submitter"));
        assertEquals("2", status(550));

        // a saved adjustment is audited straight away only when CM046 allows it
        op = run(AdjustOperTypeEnum.AUDITOPERATION);
        // After the cancel 500 is in status 1 again, and the refusal leaves the cube empty.
        assertTrue(errors(op, 500).contains("不支持"), errors(op, 500));
        assertEquals(null, AdjTestData.cellValue("A", "Cash"));
        // Booting again replaces the data with the same set plus option CM046 switched on, so 500
        // starts from status 1 once more.
        Start.boot(rules().on("CM046").json());
        op = run(AdjustOperTypeEnum.AUDITOPERATION);
        assertEquals(Arrays.asList(500L), op.getOperationResult().getSuccessPkIds(), errors(op, 500));
        assertEquals("3", status(500));
        assertEquals(0, new BigDecimal("100").compareTo(AdjTestData.cellValue("A", "Cash")));

        // a user who is no model manager moves only adjustments on members he may write
        RequestContext.get().setUserId("1002");
        try {
            op = run(AdjustOperTypeEnum.COMITOPERATION, 560L, 570L);
        } finally {
            // Restoring the user in finally keeps a failing run from leaving later code running as
            // user 1002.
            RequestContext.get().setUserId("1001");
        }
        // 570 on entity 1002 has no permission record and passes, while 560 on 1003 is refused.
        assertEquals(Arrays.asList(570L), op.getOperationResult().getSuccessPkIds());
        assertTrue(errors(op, 560).contains("无权或者只读"), errors(op, 560));
    }

    @Test
    void sendingBackASourceTakesItsShareAway() {
        // Source 600 is audited and shares to org B through share adjustment 610 on entity 1003,
        // 40 on each side, with both amounts already in the cube.
        Start.boot(AdjTestData.model()
                .adjust(600, "SRC", "3", ",\"allshareorg\":\"B\",\"shareentry\":[{\"shareadjust\":610,\"shareorg\":1003}]")
                .row(601, 600, 1002, 2101, "1", 100, 0, ",\"olaporg\":\"A\"")
                .row(602, 600, 1002, 2102, "1", 0, 100, ",\"olaporg\":\"A\"")
                .adjust(610, "SHARE", "3", ",\"entrysource\":\"1\",\"sourcetype\":5,\"entity\":1003")
                .row(611, 610, 1003, 2101, "1", 40, 0, ",\"olaporg\":\"B\"")
                .row(612, 610, 1003, 2102, "1", 0, 40, ",\"olaporg\":\"B\"")
                .cell("A", "Cash", 100).cell("B", "Cash", 40)
                .json());
        AdjustFlowOperation op = run(AdjustOperTypeEnum.BACKOPERATION, 600L);
        assertEquals(Arrays.asList(600L), op.getOperationResult().getSuccessPkIds(), op.getOperationResult().getAllErrorInfo().toString());
        assertEquals("4", status(600));
        // Sending the source back removes both its own cell and its share's.
        assertNull(AdjTestData.cellValue("A", "Cash"));
        assertNull(AdjTestData.cellValue("B", "Cash"));
        // The share adjustment and its rows are deleted, not merely sent back.
        assertTrue(QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("id", "=", 610L)}).isEmpty());
        assertTrue(QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter[]{new QFilter("adjust", "=", 610L)}).isEmpty());
        DynamicObject source = QueryServiceHelper.queryOne("bcm_rptadjust", "allshareorg,shareentry.shareadjust s", new QFilter("id", "=", 600L).toArray());
        // The source's share entry and its list of share orgs are emptied.
        assertEquals(0L, source.getLong("s"));
        assertEquals("", source.getString("allshareorg").trim());
    }

    @Test
    void aSubmittedAdjustmentsPageHidesItsEditingButtonsAndDisablesSave() {
        // No data is booted: the strategy works from the adjustment model, here in status 2.
        AdjustModel adjust = new AdjustModel();
        adjust.setStatus("2");
        // A minimal control whose setters do nothing, so the outcome can only be read from the
        // strategy's hidden and disabled lists.
        IControlModel addEntry = new IControlModel() {
            public String getKey() { return "btn_addentry"; }
            public int getType() { return 1; }
            public boolean isVisible() { return true; }
            public void setDataPerm(boolean dataPerm) { }
            public void setEnable(boolean enable) { }
        };
        AdjustFlowStatusStrategy strategy = new AdjustFlowStatusStrategy();
        strategy.checkBtnControl(new AdjustStyleContext(1L, adjust, false), addEntry);
        // Given only btn_addentry, the strategy still hides submit and ratify and disables exactly
        // save.
        assertTrue(strategy.getHiddenControls().containsAll(Arrays.asList("btn_addentry", "btn_submit", "btn_ratify")));
        assertEquals(Collections.singleton("btn_save"), strategy.getDisabledControls());
    }
}
