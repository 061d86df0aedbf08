/*
 * Calculation step of a merge for one org. Outside all-in-one consolidation it marks the
 * enterprise status "Z" before running. It then runs the EIRpt and ERAdj rules in the org's own
 * currency and, outside all-in-one, regenerates current-period or year-to-date data in that
 * currency. Exceptions are logged and collected instead of thrown, so afterExecuteService reads
 * logCollector to store "C" or "E", updates convert and parent status, and on success records a
 * CheckUp progress entry and runs checkUpChk. willSkipExecuteService decides whether the step
 * applies at all.
 */
package kd.fi.bcm.business.allinone.service.mc;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;

public class McCalculateExecuteService extends AbstractMcExecuteService {

    @Override
    protected void beforeExecuteService() {
        // 一体化合并中不用修改企业状态
        if (!_ctx.isCslInOne())
            updateEcStatus("Z", true);
    }

    @Override
    protected void doExecuteService() {
        try {
            // The org's currency, read from the member cache by model number and org id, drives
            // both the rule run and the data regeneration below; a lookup failure ends in the
            // catch block and is collected.
            IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), _ctx.getOrg().getId());
            executeBizRule(Lists.newArrayList("EIRpt", "ERAdj"), org.getCurrency());

            if (!_ctx.isCslInOne()) {
                // 非一体化合并时，按企业币别重新生成当期/年累计数据
                Long ecId = MemberReader.findCurrencyMemberByNum(_ctx.getModel().getNumber(), org.getCurrency()).getId();
                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
                Pair<Long, String> currency = Pair.onePair(ecId, org.getCurrency());
                ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(model, entity, fy, period, scenario, currency, false);
            }
        } catch (Exception e) {
            // The error is not rethrown; collectLog puts it in logCollector, which
            // afterExecuteService uses to choose "E".
            logger.error(e.getMessage(), e);
            collectLog(e);
        }

    }

    @Override
    protected void afterExecuteService() {
        // 一体化合并中不用修改企业状态
        if (!_ctx.isCslInOne() && !willSkipExecuteService()) {
            // willSkipExecuteService is evaluated again here, including the period-open query, so
            // a skipped org gets no status changes.
            super.afterExecuteService();

            boolean isSuccess = true;
            // An empty collector means no exception was collected during the step: status "C";
            // anything collected gives "E".
            if (logCollector.length() == 0) {
                updateEcStatus("C", false);
            } else {
                isSuccess = false;
                updateEcStatus("E", false);
            }
            updateConvertStatus();
            // The parent status update is keyed by the node's enterprise currency.
            updateParentStatus(orgNode.getEC());

            if (isSuccess) {
                FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
                // Runs only after a clean calculation. A CheckUp progress record is saved, and its
                // id is passed to checkUpChk with "1", where the convert step passes "2".
                DynamicObject obj = MergeControlService.getInstance().saveProgressInfo(fixedItem, _ctx.getOrg().getId(), MergeTaskTypeEnum.CheckUp.getCode(), false);
                MergeControlService.getInstance().checkUpChk(fixedItem, _ctx.getOrg(), obj.getLong("id"), false, "1");
            }
        }
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CALCULATE.getName();
    }

    /**
     * Because && binds tighter than ||, the skip-rule flag matters only when the calculation
     * already succeeded. Example: for a leaf whose flow is not submitted, with the flag off and
     * the period open, every term is false and the step runs.
     */
    @Override
    protected boolean willSkipExecuteService() {
        //企业层，上报完成之后，不用执行！
        // 如果选了跳过重算，并且已重算成功，就不用执行了
        return !orgNode.isLeaf()
                || status.getFlow().isSubmit()
                || _ctx.isSkipEcRule() && status.getCalculate().isSuccess()
                || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(_ctx.getModel().getId(), _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(),
                _ctx.getScenario().getId(), _ctx.getFy().getId(), _ctx.getPeriod().getId());
    }

}
