package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

/**
 * The calculation context of an investment sheet: a report calculation context that tells the
 * calculation it works for an investment sheet, so the investment formula handlers complete the
 * formulas and the sheet's own cells give the referenced values.
 */
public class InvestCalContext extends CalContext {

    public InvestCalContext(String cube, String org, String year, String period, String scenario, String currency) {
        super(cube, org, year, period, scenario, currency);
    }

    /**
     * Every instance reports true, so any calculation run with this context is treated as working
     * for an investment sheet.
     */
    @Override
    public boolean isFromInvest() {
        return true;
    }
}
