/*
 * Builds new adjustment heads and rows in memory and hands them to
 * AdjustOperationHelper.saveDataWithCheck as one batch. Each test then inspects the
 * OperationResult's success ids and errors, the stored rows, and cube cells through
 * AdjTestData.cellValue. Each test boots its own data, which includes a stored adjustment to
 * collide with. The last test calls AdjustBalanceCheckService directly and saves nothing.
 */
package kd.fi.bcm.business.adjust.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * Adjustments checked, saved and synchronised to the cube in one call - a balanced
 * audited adjustment is stored and its rows land in the cube; an unbalanced one and one whose
 * number is taken are refused and stored nowhere.
 */
class AdjustSaveCheckTest {

    /**
     * One stored adjustment numbered "TAKEN" with a single row, so any new head reusing that
     * number clashes with it.
     */
    static final String DATA = AdjTestData.model().adjust(500, "TAKEN", "1", "").row(501, 500, 1002, 2101, "1", 1, 0, "").json();

    /**
     * Creates an unsaved head for model 1 with the same scenario, year and period ids as the
     * operation context. The defaults are process RAdj, status "3" and balancetype 1. Tests
     * override process or balancetype for the case they check.
     */
    static DynamicObject head(long id, String number) {
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        head.set("id", id);
        head.set("number", number);
        head.set("model", 1L);
        head.set("scenario", 7001L);
        head.set("year", 5001L);
        head.set("period", 6001L);
        head.set("process", "RAdj");
        head.set("status", "3");
        head.set("balancetype", 1);
        head.set("entrysource", "0");
        head.set("sourcetype", 1);
        return head;
    }

    /**
     * Creates an unsaved row linked to its head object, with fixed process, currency, internal
     * company and change type ids. summoney is computed once here as debit minus credit: debit 60
     * and credit 0 give 60. A later change to debit does not update it.
     */
    static DynamicObject row(DynamicObject head, long id, long entity, long account, int debit, int credit) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("id", id);
        row.set("adjust", head);
        row.set("model", 1L);
        row.set("scenario", 7001L);
        row.set("year", 5001L);
        row.set("period", 6001L);
        row.set("process", 3003L);
        row.set("entity", entity);
        row.set("account", account);
        row.set("currency", 4001L);
        row.set("internalcompany", 8009L);
        row.set("changetype", 9101L);
        row.set("debit", new BigDecimal(debit));
        row.set("credit", new BigDecimal(credit));
        row.set("summoney", new BigDecimal(debit - credit));
        row.set("isdefaultcurrency", true);
        row.set("groupnum", "1");
        row.set("dseq", String.valueOf(id));
        row.set("entrysource", "3");
        row.set("entryrowtype", "0");
        return row;
    }

    @Test
    void savesTheBalancedAdjustmentAndWritesItIntoTheCube() {
        Start.boot(DATA);
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 7001L, 5001L, 6001L);
        // Set here and in the third test, the two tests that read cube cells. The second test
        // leaves it unset and checks only stored heads.
        ctx.addUserObject("isSysToMDD", Boolean.TRUE);
        DynamicObject good = head(900L, "NEW-1");
        DynamicObject unbalanced = head(910L, "NEW-2");
        DynamicObject taken = head(920L, "TAKEN");
        Map<Long, List<DynamicObject>> rows = new HashMap<>();
        // Head 900 balances: 60 debit on account 2101 against 60 credit on 2102.
        rows.put(900L, new ArrayList<>(Arrays.asList(row(good, 901, 1003, 2101, 60, 0), row(good, 902, 1003, 2102, 0, 60))));
        // Head 910 is off by 10: 60 debit against 50 credit.
        rows.put(910L, new ArrayList<>(Arrays.asList(row(unbalanced, 911, 1004, 2101, 60, 0), row(unbalanced, 912, 1004, 2102, 0, 50))));
        // Head 920 balances at 5 and 5 but reuses the number TAKEN.
        rows.put(920L, new ArrayList<>(Arrays.asList(row(taken, 921, 1004, 2101, 5, 0), row(taken, 922, 1004, 2102, 0, 5))));
        OperationResult result = AdjustOperationHelper.saveDataWithCheck(ctx, new ArrayList<>(Arrays.asList(good, unbalanced, taken)), rows);

        // The failure message appends all error info and the result message, so a failing run
        // shows why each head was refused.
        assertEquals(Arrays.asList(900L), result.getSuccessPkIds(), result.getAllErrorInfo().toString() + result.getMessage());
        // One error each for 910 and 920.
        assertEquals(2, result.getAllErrorInfo().size(), result.getAllErrorInfo().toString());
        // Only 900 of the three ids is stored, so refused heads leave no head behind.
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("id", "in", Arrays.asList(900L, 910L, 920L))}).size());
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter[]{new QFilter("adjust", "=", 900L)}).size());
        assertEquals(0, new BigDecimal("60").compareTo(AdjTestData.cellValue("B", "Cash")));
        assertEquals(0, new BigDecimal("60").compareTo(AdjTestData.cellValue("B", "Loan")));
        // Both cells read 60 after the save, while C/Cash stays null, so nothing was written
        // there.
        assertNull(AdjTestData.cellValue("C", "Cash"));
    }

    @Test
    void refusesTheSecondOfTwoNewAdjustmentsWithTheSameNumber() {
        // Both heads balance at 5 and share the number SAME, and neither number is stored yet. The
        // clash can therefore only be found within the batch itself.
        Start.boot(DATA);
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 7001L, 5001L, 6001L);
        DynamicObject first = head(700L, "SAME");
        DynamicObject second = head(710L, "SAME");
        Map<Long, List<DynamicObject>> rows = new HashMap<>();
        rows.put(700L, new ArrayList<>(Arrays.asList(row(first, 701, 1003, 2101, 5, 0), row(first, 702, 1003, 2102, 0, 5))));
        rows.put(710L, new ArrayList<>(Arrays.asList(row(second, 711, 1003, 2101, 5, 0), row(second, 712, 1003, 2102, 0, 5))));
        OperationResult result = AdjustOperationHelper.saveDataWithCheck(ctx, new ArrayList<>(Arrays.asList(first, second)), rows);

        // The first head in list order wins; the second is refused.
        assertEquals(Arrays.asList(700L), result.getSuccessPkIds(), result.getAllErrorInfo().toString() + result.getMessage());
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("number", "=", "SAME")}).size());
    }

    @Test
    void checksMergeNodesAmountsMembersAndBalanceTypes() {
        Start.boot(DATA);
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 7001L, 5001L, 6001L);
        ctx.addUserObject("isSysToMDD", Boolean.TRUE);
        DynamicObject noMerge = head(930L, "N-930");
        // On process EJE this head is refused with an error naming its number and containing
        // "合并节点".
        noMerge.set("process", "EJE");
        DynamicObject unbalancedByOrg = head(940L, "N-940");
        // Balancetype 2 with debit 8 against credit 3 is still saved (see the success ids below),
        // so this type does not demand equal totals.
        unbalancedByOrg.set("balancetype", 2);
        DynamicObject leafInDadj = head(950L, "N-950");
        // On process DADJ this head is refused, with an error naming its number and DADJ.
        leafInDadj.set("process", "DADJ");
        DynamicObject huge = head(960L, "N-960");
        Map<Long, List<DynamicObject>> rows = new HashMap<>();
        rows.put(930L, new ArrayList<>(Arrays.asList(row(noMerge, 931, 1003, 2101, 1, 0), row(noMerge, 932, 1003, 2102, 0, 1))));
        rows.put(940L, new ArrayList<>(Arrays.asList(row(unbalancedByOrg, 941, 1003, 2101, 8, 0), row(unbalancedByOrg, 942, 1003, 2102, 0, 3))));
        rows.put(950L, new ArrayList<>(Arrays.asList(row(leafInDadj, 951, 1003, 2101, 1, 0), row(leafInDadj, 952, 1003, 2102, 0, 1))));
        DynamicObject big = row(huge, 961, 1003, 2101, 0, 0);
        // The debit is raised after row(), so summoney stays 0. The refusal, whose error contains
        // "超出范围", comes from this 16-digit debit.
        big.set("debit", new BigDecimal("1234567890123456"));
        rows.put(960L, new ArrayList<>(Arrays.asList(big)));
        OperationResult result = AdjustOperationHelper.saveDataWithCheck(ctx, new ArrayList<>(Arrays.asList(noMerge, unbalancedByOrg, leafInDadj, huge)), rows);

        // Of the four heads, only the one unequal by 8 against 3 passes.
        assertEquals(Arrays.asList(940L), result.getSuccessPkIds(), result.getAllErrorInfo().toString() + result.getMessage());
        String errors = result.getAllErrorInfo().toString();
        assertTrue(errors.contains("N-930") && errors.contains("合并节点"), errors);
        assertTrue(errors.contains("N-950") && errors.contains("DADJ"), errors);
        assertTrue(errors.contains("N-960") && errors.contains("超出范围"), errors);
        // The 8 debited by head 940 is the value read back from this cell.
        assertEquals(0, new BigDecimal("8").compareTo(AdjTestData.cellValue("B", "Cash")));
    }

    @Test
    void balanceCheckFollowsGroupsOrgsAndReversedMembers() {
        // Boots with CM048 switched on and an extra change type DEC (id 9102) marked baldirection
        // true under 9100.
        Start.boot(AdjTestData.model().on("CM048")
                .add("bcm_changetypemembertree", "{\"id\":9102,\"number\":\"DEC\",\"name\":\"DEC\",\"model\":1,\"dimension\":108,"
                        + "\"parent\":9100,\"longnumber\":\"ChangeType!DEC\",\"level\":2,\"isleaf\":true,\"dseq\":9102,\"baldirection\":true}")
                .json());
        // Only checks balance for model 1; nothing is saved.
        AdjustBalanceCheckService service = new AdjustBalanceCheckService(1L);
        DynamicObject byGroup = head(970L, "N-970");
        // a debit on a reversed change type counts as a credit
        DynamicObject decrease = row(byGroup, 972, 1002, 2102, 100, 0);
        decrease.set("changetype", 9102L);
        // 100 debit on 2101 plus 100 debit on DEC nets to zero.
        assertTrue(service.isBalance(byGroup, Arrays.asList(row(byGroup, 971, 1002, 2101, 100, 0), decrease)));
        // The same two debits with the default change type add up to 200 on one side, so they do
        // not balance.
        assertTrue(!service.isBalance(byGroup, Arrays.asList(row(byGroup, 971, 1002, 2101, 100, 0), row(byGroup, 973, 1002, 2102, 100, 0))));

        DynamicObject byOrg = head(980L, "N-980");
        // Balancetype 3: the rows below sit on two entities, each with only one side.
        byOrg.set("balancetype", 3);
        List<DynamicObject> rows = Arrays.asList(row(byOrg, 981, 1002, 2101, 100, 0), row(byOrg, 982, 1003, 2102, 0, 100));
        // Head 990 keeps balancetype 1, under which both rows share group number "1" and 100 debit
        // meets 100 credit.
        assertTrue(service.isBalance(head(990L, "N-990"), rows), "one group number balances");
        List<String> groups = new ArrayList<>();
        // The callback fires for each unbalanced group. Under balancetype 3 the two entities each
        // report one, keyed A and B.
        service.computeIfNoBalance(byOrg, rows, model -> groups.add(model.getGroupKey()));
        // Sorting makes the assertion independent of the order in which the callbacks fire.
        groups.sort(null);
        assertEquals(Arrays.asList("A", "B"), groups);
        DynamicObject free = head(995L, "N-995");
        free.set("balancetype", 2);
        // Balancetype 2 accepts the same one-sided-per-entity rows.
        assertTrue(service.isBalance(free, rows));
    }
}
