package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.common.enums.AccountTypeEnum;

/**
 * Converts the accounts that are neither profit-and-loss nor cash-flow ones (assets, debts,
 * rights, off-balance and others), each amount at the rate its account's exchange method and its
 * change type's change way call for.
 */
public class BalanceAcctConvertor extends AbstractConvertor {

    /**
     * The context must already hold the model, scenario, year, period and target currency, because
     * the account filter and the rates are read from it.
     */
    public BalanceAcctConvertor(ICvtContext ctx) {
        super(ctx);
    }

    @Override
    protected String[] getAccountTypeEnumFilterVals() {
        // Profit-and-loss and cash-flow types are left out, because the LossOrCashFlow convertors
        // of the same chain convert those accounts.
        return new String[]{AccountTypeEnum.ASSET.index, AccountTypeEnum.DEBT.index, AccountTypeEnum.RIGHTS.index,
                AccountTypeEnum.UNFINNANCE.index, AccountTypeEnum.OTHERS.index};
    }
}
