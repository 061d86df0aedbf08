package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;

/**
 * Converts the year-to-date amounts (change type YTD) of profit-and-loss and cash-flow accounts,
 * for scenarios that take year-to-date input.
 */
public class LossOrCashFlowAcctConvertor4YDT extends LossOrCashFlowAcctConvertor4CurrPeriod {

    public LossOrCashFlowAcctConvertor4YDT(ICvtContext ctx) {
        super(ctx);
    }

    @Override
    protected String[] getExchangeTypeFilter() {
        // Only the filter differs from the current-period convertor; all conversion logic is
        // inherited.
        return new String[]{"YTD"};
    }
}
