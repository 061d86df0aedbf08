package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

/**
 * Sends the work of one merge run to the services that execute it.
 */
public interface IServiceDispatcher {

    void dispatchService(ExecuteContext ctx);
}
