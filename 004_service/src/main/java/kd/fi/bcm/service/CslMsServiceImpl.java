package kd.fi.bcm.service;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.AbstractCslExecuteService;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.report.MergeSumExecuteService;
import kd.fi.bcm.business.allinone.service.report.ReportMergeExecuteService;

/**
 * The consolidation service (CslMsService): consolidates one merge node of a run, given as the
 * JSON of the run's context and of the node. A company is consolidated into its parent's currency;
 * a merge organization sums and eliminates its children (as a merge-sum or report merge when the
 * context asks for one). A node that ends with errors raises them.
 */
public class CslMsServiceImpl {

    public void executeService(String ctxJson, String nodeJson) {
        ExecuteContext ctx = ExecuteContext.cast2Self(ctxJson);
        OrgNode node = OrgNode.cast2Self(nodeJson);
        AbstractCslExecuteService service;
        // The order matters. A leaf always takes the company path, even when the context asks for
        // merge-sum. Merge-sum wins over report merge.
        if (node.isLeaf()) {
            service = new DetailOrgCslExecuteService(node);
        } else if (ctx.isMergeSum()) {
            service = new MergeSumExecuteService(node);
        } else if (ctx.isFromRpt() && ctx.getTemplateNumber() != null) {
            service = new ReportMergeExecuteService(node);
        } else {
            service = new UnitOrgCslExecuteService(node);
        }
        // A progress id of 0 means the run has none, and no cache prefix is set.
        if (ctx.getProgressId() != 0L) {
            ThreadCache.put("cache_node_prefix", String.valueOf(ctx.getProgressId()));
        }
        ThreadCache.put("all_in_one_thread", true);
        try {
            // The flag is removed in finally, so a thread reused after a failure does not keep it.
            service.executeService(ctx);
        } finally {
            ThreadCache.remove("all_in_one_thread");
        }
        // The service collects its errors rather than throwing them. They are raised here with the
        // node number.
        if (!service.getErrorLog().isEmpty()) {
            throw new BcmCslException(String.format("%s: %s", node.getNumber(), service.getErrorLog()));
        }
    }
}
