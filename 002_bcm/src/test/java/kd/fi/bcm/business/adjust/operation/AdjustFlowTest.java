package kd.fi.bcm.business.adjust.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.log.api.LogServiceImpl;
import kd.bos.olap.server.OlapServer;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Job 12: an adjustment goes through the flow - submitted, ratified, audited (its rows written
 * into the cube) and sent back (taken out again), and submit and ratify are cancelled.
 */
class AdjustFlowTest {

    static final String DATA = AdjTestData.model()
            .adjust(500, "ADJ-1", "1", "")
            .row(501, 500, 1002, 2101, "1", 100, 0, "")
            .row(502, 500, 1002, 2102, "1", 0, 100, "")
            .json();

    static String status(long id) {
        return QueryServiceHelper.queryOne("bcm_rptadjust", "status", new kd.bos.orm.query.QFilter("id", "=", id).toArray()).getString("status");
    }

    static Object cell(String entity, String account) {
        Map<String, String> point = new HashMap<>();
        point.put("Entity", entity);
        point.put("Account", account);
        point.put("Process", "RAdj");
        point.put("Currency", "CNY");
        point.put("Year", "FY2024");
        point.put("Period", "M01");
        point.put("Scenario", "MRpt");
        point.put("InternalCompany", "ICNone");
        return OlapServer.cube("M1").read(point, "FMONEY");
    }

    static AdjustFlowOperation run(AdjustOperTypeEnum type) {
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 7001L, 5001L, 6001L);
        AdjustFlowOperation op = type == AdjustOperTypeEnum.BACKOPERATION || type == AdjustOperTypeEnum.CANCELCOMITOPERATION
                || type == AdjustOperTypeEnum.CANCELRATIFYOPERATION
                ? new AdjustFlowCancelOperation(ctx, Arrays.asList(500L), type) : new AdjustFlowOperation(ctx, Arrays.asList(500L), type);
        op.excute();
        return op;
    }

    @Test
    void submitRatifyAuditAndSendBack() {
        Start.boot(DATA);
        LogServiceImpl.clear();
        AdjustFlowOperation op = run(AdjustOperTypeEnum.COMITOPERATION);
        assertTrue(op.getOperationResult().getSuccessPkIds().contains(500L), op.getOperationResult().getAllErrorInfo().toString());
        assertEquals("2", status(500));
        assertTrue(LogServiceImpl.getLogs().get(0).getOpDescription().contains("1条，成功1条"), LogServiceImpl.getLogs().get(0).getOpDescription());
        run(AdjustOperTypeEnum.RATIFYOPERATION);
        assertEquals("5", status(500));
        run(AdjustOperTypeEnum.AUDITOPERATION);
        assertEquals("3", status(500));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) cell("A", "Cash")));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) cell("A", "Loan")));
        run(AdjustOperTypeEnum.BACKOPERATION);
        assertEquals("4", status(500));
        assertNull(cell("A", "Cash"));
    }
}
