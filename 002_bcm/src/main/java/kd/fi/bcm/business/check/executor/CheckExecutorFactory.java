package kd.fi.bcm.business.check.executor;

import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * The executor that reconciles the templates of an elimination type.
 */
public class CheckExecutorFactory {

    private CheckExecutorFactory() {
    }

    /**
     * Every elimination type (current accounts, transactions, investments, cash flows, other) is
     * reconciled between pairs of companies.
     */
    public static ICheckExecutor getExecutor(ICheckContext ctx, ElimTypeEnum elimType) {
        // elimType is passed on, so the executor takes only that type's templates; null takes them
        // all.
        return new InterCheckExecutor(ctx, elimType);
    }
}
