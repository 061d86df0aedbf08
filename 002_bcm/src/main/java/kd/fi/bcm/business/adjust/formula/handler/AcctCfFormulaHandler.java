package kd.fi.bcm.business.adjust.formula.handler;

/**
 * AcctCf公式处理器: the cash-flow ledger function takes its company, book, year and period in the
 * same places as Acct, so the same defaults are filled in.
 */
public class AcctCfFormulaHandler extends AcctFormulaHandler {

    /**
     * Only the name is overridden, so ACCTCF calls get exactly Acct's defaults.
     */
    @Override
    public String getName() {
        return "ACCTCF";
    }
}
