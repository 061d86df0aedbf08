/*
 * Runs a merge-by-template execution for one organisation node. It sets the context, initialises,
 * and checks whether to skip; if not, it runs sum, journal contribution and consolidation in
 * order. Errors are logged under their own label, and a process record is saved whenever the try
 * block is reached.
 */
package kd.fi.bcm.business.allinone.service.report;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;

public class ReportMergeExecuteService extends UnitOrgCslExecuteService {

    public ReportMergeExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    @Override
    public void executeService(ExecuteContext ctx) {
        logger.startWatch();
        this._ctx = ctx;
        // initEnv sits outside the try, so an exception from it escapes without a process record
        // being saved.
        this.initEnv();
        try {
            if(!willSkipExecuteService()) {
                beforeExecuteService();
                doExecuteService();
            }
        } catch (Exception e) {
            logger.error("ReportMergeByTemplate Error:", e);
            collectLog(e);
        } finally {
            afterExecuteService();
            saveProcessRecord(ctx);
        }
        logger.infoEnd(String.format("组织[%s]模板[%s]执行合并汇总耗时", _ctx.getOrg().number, _ctx.getTemplateNumber()));
    }

    @Override
    protected void doExecuteService() {
        doSum();
        doJournalContribution();
        // Consolidation runs last; if sum or journal contribution throws, the later steps do not
        // run and the error goes to collectLog.
        doCsl();
    }

    @Override
    protected boolean willSkipExecuteService(){
        return this.status.getFlow().isSubmit() || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(_ctx.getModel().getId(),_ctx.getModel().getNumber(),_ctx.getOrg().getNumber(),_ctx.getScenario().getId(),_ctx.getFy().getId(),_ctx.getPeriod().getId());
    }

    @Override
    protected void beforeExecuteService() {
    }

    @Override
    protected void afterExecuteService() {
    }
}
