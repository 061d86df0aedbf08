package kd.fi.bcm.business.convert.convertor;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DChangeTypeEnum;

/**
 * Builds the chain of a report conversion: the balance accounts, the profit-and-loss and cash-flow
 * accounts (year-to-date or current-period amounts as the scenario takes input), the user-defined
 * rules, then the beginning balances carried in the converted currency.
 */
public class ConvertorFactory {

    private ConvertorFactory() {
    }

    public static List<IConvertor> genConvertorChain(ICvtContext ctx) {
        // The chain has at most four steps.
        List<IConvertor> chain = new ArrayList<>(4);
        // Order matters. The user-defined rules run after the standard steps, and the
        // beginning-balance step runs last, over the values the earlier steps wrote.
        chain.add(new BalanceAcctConvertor(ctx));
        // Only one profit-and-loss/cash-flow step is added: year-to-date amounts when the scenario
        // takes YTD input, otherwise current-period ones.
        if (DChangeTypeEnum.YTD == ctx.getScenarioInputChangType()) {
            chain.add(new LossOrCashFlowAcctConvertor4YDT(ctx));
        } else {
            chain.add(new LossOrCashFlowAcctConvertor4CurrPeriod(ctx));
        }
        chain.add(new UserDefinedFormulaConvertor(ctx));
        // Skipped for conversions done for intercompany checking, and for models without a change
        // type dimension.
        if (!ctx.isConvert4Checking() && MemberReader.isExistChangeTypeDimension(ctx.getModelVo().number)) {
            chain.add(new CvtInfluenceConvertor(ctx, true));
        }
        return chain;
    }
}
