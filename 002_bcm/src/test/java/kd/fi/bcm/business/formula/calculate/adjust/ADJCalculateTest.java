/*
 * Checks the ADJ formula over one adjustment with two rows. With an account named, the formula
 * yields 100; without one, it yields zero. Both expressions are calculated in the same batch.
 */
package kd.fi.bcm.business.formula.calculate.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.register.FormulaConfig;

/**
 * ADJ sums the adjustment rows on the account named and its members; a formula that names no
 * account sums nothing, and the others of the batch are still calculated.
 */
class ADJCalculateTest {

    static final String DATA = AdjTestData.model().adjust(500, "ADJ-1", "3", "")
            .row(501, 500, 1002, 2101, "1", 100, 0, "").row(502, 500, 1002, 2102, "1", 0, 100, "").json();

    /**
     * These are the columns the ADJ calculation reads from the group data, ending with the debit
     * and credit amounts it sums.
     */
    static final String FIELDS = "model.id,account.longnumber,account.aggoprt,account.drcrdirect,changetype.dimension.shortnumber,"
            + "changetype.number,internalcompany.dimension.shortnumber,internalcompany.number,process.dimension.shortnumber,process.number,"
            + "multigaap.id,datasort.id,dim1.id,dim2.id,dim3.id,dim4.id,dim5.id,dim6.id,entity.dimension.shortnumber,entity.number,debit,credit";

    @Test
    void aFormulaWithoutAnAccountSumsNothing() {
        Start.boot(DATA);
        FormulaConfig.getInstance().redoReadConfig();
        CalContext ctx = new CalContext("M1", "A", "FY2024", "M01", "MRpt", "CNY");
        // Every adjustment row, unfiltered, is handed to the calculation as its group data.
        ctx.setProperty("groupData", QueryServiceHelper.query("bcm_rptadjustdata", FIELDS, null));
        ctx.setProperty("isleaf", Boolean.FALSE);
        CalculateService service = new CalculateService(ctx);
        ExpressStatus cash = service.addCalculateExpress("ADJ(\"A.Cash\",\"CT.EOP\",\"I.ICNone\",\"BP.RAdj\")");
        // This expression shares the batch with the one above, so its missing account must not
        // stop the other from being evaluated.
        ExpressStatus none = service.addCalculateExpress("ADJ(\"CT.EOP\",\"I.ICNone\",\"BP.RAdj\")");
        service.batchCalculate();
        // The result goes through toString into a BigDecimal, so any numeric type compares by
        // value.
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(service.evalExpress(cash).toString())));
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(service.evalExpress(none).toString())));
    }
}
