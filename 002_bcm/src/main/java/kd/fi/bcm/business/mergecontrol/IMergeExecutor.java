package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.common.model.ResultBox;

/**
 * One merge-control operation over the organizations of a context (a flow stage, a check
 * completion): it checks each organization and applies the operation to those that pass.
 */
public interface IMergeExecutor {

    /**
     * Returns the outcome of the operation for the organizations in the context.
     */
    ResultBox doSubmit(McContext mcContext);
}
