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
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * Job 18: adjustments checked, saved and synchronised to the cube in one call - a balanced
 * audited adjustment is stored and its rows land in the cube; an unbalanced one and one whose
 * number is taken are refused and stored nowhere.
 */
class AdjustSaveCheckTest {

    static final String DATA = AdjTestData.model().adjust(500, "TAKEN", "1", "").row(501, 500, 1002, 2101, "1", 1, 0, "").json();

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
        ctx.addUserObject("isSysToMDD", Boolean.TRUE);
        DynamicObject good = head(900L, "NEW-1");
        DynamicObject unbalanced = head(910L, "NEW-2");
        DynamicObject taken = head(920L, "TAKEN");
        Map<Long, List<DynamicObject>> rows = new HashMap<>();
        rows.put(900L, new ArrayList<>(Arrays.asList(row(good, 901, 1003, 2101, 60, 0), row(good, 902, 1003, 2102, 0, 60))));
        rows.put(910L, new ArrayList<>(Arrays.asList(row(unbalanced, 911, 1004, 2101, 60, 0), row(unbalanced, 912, 1004, 2102, 0, 50))));
        rows.put(920L, new ArrayList<>(Arrays.asList(row(taken, 921, 1004, 2101, 5, 0), row(taken, 922, 1004, 2102, 0, 5))));
        OperationResult result = AdjustOperationHelper.saveDataWithCheck(ctx, new ArrayList<>(Arrays.asList(good, unbalanced, taken)), rows);

        assertEquals(Arrays.asList(900L), result.getSuccessPkIds(), result.getAllErrorInfo().toString() + result.getMessage());
        assertEquals(2, result.getAllErrorInfo().size(), result.getAllErrorInfo().toString());
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("id", "in", Arrays.asList(900L, 910L, 920L))}).size());
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter[]{new QFilter("adjust", "=", 900L)}).size());
        assertEquals(0, new BigDecimal("60").compareTo(AdjTestData.cellValue("B", "Cash")));
        assertEquals(0, new BigDecimal("60").compareTo(AdjTestData.cellValue("B", "Loan")));
        assertNull(AdjTestData.cellValue("C", "Cash"));
    }
}
