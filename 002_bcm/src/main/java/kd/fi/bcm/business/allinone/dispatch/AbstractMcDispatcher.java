package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;

/**
 * Base of the merge-control dispatchers: the entry context starts the progress counting before the
 * concrete dispatcher sends the work on.
 */
public abstract class AbstractMcDispatcher implements IServiceDispatcher {

    @Override
    public void dispatchService(ExecuteContext ctx) {
        // Only the entry context with a non-zero progress id starts progress counting, so nested
        // contexts do not start it again.
        if (ctx.isEntryCtx() && ctx.getProgressId() != 0L) {
            ProgressCacheHelper.initProcess(ctx.getProgressId());
        }
        doDispatchService(ctx);
    }

    public abstract void doDispatchService(ExecuteContext ctx);
}
