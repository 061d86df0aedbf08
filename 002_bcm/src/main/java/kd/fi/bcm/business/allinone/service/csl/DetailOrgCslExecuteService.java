/*
 * Runs the consolidation work for one org node. It reads the model's "isContribution" parameter
 * and, only when it is set, runs executeAdjAndElimBizRule first. It then runs
 * generateDataOfCurrPeriodOrYDT and doConvert unconditionally, one after another, each timed
 * through WatchLoggerUtil with a localised message carrying the org number. genRunScriptScope
 * limits script runs to the context's year, period and scenario and the node's consolidation
 * currency.
 */
package kd.fi.bcm.business.allinone.service.csl;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DetailOrgCslExecuteService extends AbstractCslExecuteService {

    /**
     * One watch logger per service instance; startWatch at the top of doExecuteService sets the
     * point from which infoEnd reports the total.
     */
    protected WatchLogger detailOrgLog = BcmLogFactory.getWatchLogInstance(DetailOrgCslExecuteService.class);

    public DetailOrgCslExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    @Override
    protected void doExecuteService() {
        detailOrgLog.startWatch();
        long modelId = _ctx.getModel().getId();
        // Read per model id on every execution, so changing the parameter takes effect on the next
        // run without rebuilding the service.
        boolean isContribution = ConfigServiceHelper.getBoolParam(modelId, "isContribution");
        if (isContribution) {
            // Each step starts only after the previous one returns, so the rules, the data
            // generation and the conversion run in that order.
            WatchLoggerUtil.logTime(detailOrgLog, this::executeAdjAndElimBizRule,
                    String.format(ResManager.loadKDString("智能合并：组织[%s]执行父_子业务规则耗时", "DetailOrgCslExecuteService_2", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
        }
        WatchLoggerUtil.logTime(detailOrgLog, this::generateDataOfCurrPeriodOrYDT,
                String.format(ResManager.loadKDString("智能合并：组织[%s]执行倒挤耗时", "DetailOrgCslExecuteService_1", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
        WatchLoggerUtil.logTime(detailOrgLog, this::doConvert,
                String.format(ResManager.loadKDString("智能合并：组织[%s]执行折算耗时", "DetailOrgCslExecuteService_3", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
        // Logged after all steps, so the total includes the optional rule step when it ran.
        detailOrgLog.infoEnd(String.format(ResManager.loadKDString("智能合并：组织[%s]执行[doExecuteService]总耗时", "DetailOrgCslExecuteService_4", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
    }

    /**
     * build script scope
     */
    @Override
    protected ScopeBuilder genRunScriptScope() {
        ScopeBuilder ss = new ScopeBuilder();
        ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
        ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        // The currency comes from the org node's consolidation currency, not from the context, so
        // each node scopes its scripts to its own currency.
        ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getCslCurrency());
        return ss;
    }

}
