package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;

/**
 * Converts the current-period amounts (change type CurrentPeriod) of profit-and-loss and cash-flow
 * accounts, for scenarios that take current-period input.
 */
public class LossOrCashFlowAcctConvertor4CurrPeriod extends AbstractLossOrCashFlowAcctConvertor {

    public LossOrCashFlowAcctConvertor4CurrPeriod(ICvtContext ctx) {
        super(ctx);
    }

    @Override
    protected String[] getExchangeTypeFilter() {
        // Only amounts whose change type is CurrentPeriod are converted here.
        return new String[]{"CurrentPeriod"};
    }
}
