/*
 * Forces single-calc and consolidation on the context, then hands it to the graph-based dispatcher
 * when the model's "isNewDispatcher" parameter is true, or to the recursive dispatcher otherwise.
 */
package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * @desc: 分析归集
 */
public class McContributionDispatcher extends AbstractMcDispatcher {

    @Override
    public void doDispatchService(ExecuteContext ctx) {
        ctx.setSingleCalc(true);
        ctx.setCsl(true);
        if (ConfigServiceHelper.getBoolParam(ctx.getModel().getId(), "isNewDispatcher")) {
            new CslService2Dispatcher().dispatchService(ctx);
        } else {
            new CslServiceDispatcher().dispatchService(ctx);
        }
    }
}
