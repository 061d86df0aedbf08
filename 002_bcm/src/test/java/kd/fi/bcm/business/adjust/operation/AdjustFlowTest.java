package kd.fi.bcm.business.adjust.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.orm.query.QFilter;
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
        return QueryServiceHelper.queryOne("bcm_rptadjust", "status", new QFilter("id", "=", id).toArray()).getString("status");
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
        AdjTestData.takeLogs();
        AdjustFlowOperation op = run(AdjustOperTypeEnum.COMITOPERATION);
        assertTrue(op.getOperationResult().getSuccessPkIds().contains(500L), op.getOperationResult().getAllErrorInfo().toString());
        assertEquals("2", status(500));
        assertTrue(AdjTestData.takeLogs().get(0).contains("1条，成功1条"));
        run(AdjustOperTypeEnum.RATIFYOPERATION);
        assertEquals("5", status(500));
        run(AdjustOperTypeEnum.AUDITOPERATION);
        assertEquals("3", status(500));
        assertEquals(0, new BigDecimal("100").compareTo(AdjTestData.cellValue("A", "Cash")));
        assertEquals(0, new BigDecimal("100").compareTo(AdjTestData.cellValue("A", "Loan")));
        run(AdjustOperTypeEnum.BACKOPERATION);
        assertEquals("4", status(500));
        assertNull(AdjTestData.cellValue("A", "Cash"));
    }
}
