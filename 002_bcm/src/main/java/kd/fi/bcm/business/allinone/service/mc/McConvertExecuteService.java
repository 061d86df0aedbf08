/*
 * Conversion step of a merge for one org. The target currency cvtCurrencyNumber is derived from
 * the context's conversion paths: when there are exactly two paths and their currency numbers (p2)
 * differ, it is the second path's. Before doExecuteService sets the context paths,
 * beforeExecuteService and getStatus derive it from whatever paths the context already holds.
 * doExecuteService then re-derives it after loading missing paths, or sets it to the node's PC.
 * All status writes are keyed by cvtCurrencyNumber, and updatePcStatus does nothing while it is
 * null. doExecuteService first runs the calculation for a leaf that has not calculated
 * successfully, then either runs the IRpt and RAdj rules in the PC currency or converts along the
 * paths. afterExecuteService stores "C" or "E", updates the parent for the target currency and, on
 * success, runs the check-up with "2".
 */
package kd.fi.bcm.business.allinone.service.mc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.BcmTransferException;

public class McConvertExecuteService extends AbstractMcExecuteService {

    /**
     * Instance state shared by the hooks and by getStatus; null means no target currency has been
     * found, and no PC status is written.
     */
    private String cvtCurrencyNumber = null;

    @Override
    protected void beforeExecuteService() {
        // 一体化合并中不用修改企业状态
        if (!_ctx.isCslInOne()) {
            // Example: paths [(1,"CNY"),(2,"USD")] give "USD"; equal currencies, or any count
            // other than two, leave the field unchanged.
            if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() == 2){
                if (!_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)){
                    cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
                }
            }
            //将指定企业币别下的折算状态置为任务进行中
            updatePcStatus("Z", true);
        }
    }

    @Override
    protected void doExecuteService() {
        if (orgNode.isLeaf()
                && !status.getCalculate().isSuccess()) {
            // The calculation runs with the same context before conversion, so a leaf is converted
            // from freshly calculated data.
            new McCalculateExecuteService().executeService(_ctx);
        }

        // Paths are fetched only when absent and stored in the context, so later code in this
        // method and getStatus reuse them.
        if (_ctx.getNowPaths() == null) {
            BaseData baseData = new BaseData(_ctx.getModel().getId(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
            PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath(baseData, SimpleVo.newOne(_ctx.getOrg()));
            _ctx.setNowPaths(cvtPaths.toList());
        }
        try {
            if (_ctx.getNowPaths() == null || _ctx.getNowPaths().size() == 0) {
                // Objects.equals tolerates a null EC. When the PC differs from the EC and is set,
                // the rules run in the PC currency, and that currency is kept so
                // afterExecuteService can update the parent.
                if (!Objects.equals(orgNode.getEC(), orgNode.getPC()) && orgNode.getPC() != null) {
                    // 记录一下最后一个币别是什么，为了更新上级状态
                    cvtCurrencyNumber = orgNode.getPC();
                    getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), cvtCurrencyNumber);
                }
            } else {
                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());

                // Re-derived here because the paths may have been loaded only a few lines above.
                if (_ctx.getNowPaths().size() == 2){
                    if (!_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)){
                        cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
                    }
                }

                // The rule flag passed is the negation of skipPcRule. Any returned messages are
                // joined, one per line, into a single collected exception and also appended to the
                // context's error messages, so the step ends as "E".
                Set<String> msg = ConvertServiceHelper.convertByPath(_ctx.getNowPaths(), model, entity, fy, period, scenario, false, !_ctx.isSkipPcRule());
                if (!msg.isEmpty()) {
                    StringBuilder errorTip = new StringBuilder();
                    msg.forEach(m -> errorTip.append(m).append('\n'));
                    collectLog(new BcmTransferException(errorTip.toString()));
                    _ctx.appendErrorMsg(msg);
                }
            }
        } catch (Exception e) {
            // Failures are not rethrown; the message goes into the context errors and the
            // exception into logCollector, so afterExecuteService marks "E".
            Set<String> errorMsg = new HashSet<>(2);
            errorMsg.add(e.getMessage());
            _ctx.appendErrorMsg(errorMsg);
            collectLog(e);
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected void afterExecuteService() {
        // 一体化合并中不用修改企业状态
        if (!_ctx.isCslInOne() && !willSkipExecuteService()) {
            // As in the calculation step, the skip test is evaluated again, so a skipped org gets
            // no status changes.
            super.afterExecuteService();

            boolean isSuccess = true;
            if (logCollector.length() == 0) {
                updatePcStatus("C", false);
            } else {
                isSuccess = false;
                updatePcStatus("E", false);
            }
            // The parent is updated only when a target currency was found from the paths or from
            // the PC.
            if (null != cvtCurrencyNumber) {
                updateParentStatus(cvtCurrencyNumber);
            }
            if (isSuccess) {
                // After a clean conversion, a CheckUp progress record is saved and checkUpChk runs
                // with "2".
                FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
                DynamicObject obj = MergeControlService.getInstance().saveProgressInfo(fixedItem, _ctx.getOrg().getId(), MergeTaskTypeEnum.CheckUp.getCode(), false);
                MergeControlService.getInstance().checkUpChk(fixedItem, _ctx.getOrg(), obj.getLong("id"), false, "2");
            }
        }
    }

    @Override
    protected String operateType() {
        return OpItemEnum.EXEC_CONVERT.getName();
    }

    @Override
    protected boolean willSkipExecuteService() {
        // Skips when the PC flow is submitted, when the skip-rule flag is set and the conversion
        // already succeeded, or when the period is not open.
        return status.getPcFlow().isSubmit()
                || _ctx.isSkipPcRule() && status.getConvert().isSuccess()
                || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(_ctx.getModel().getId(), _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), _ctx.getScenario().getId(), _ctx.getFy().getId(), _ctx.getPeriod().getId());
    }


    @Override
    public McStatus getStatus() {
        Long modelId = _ctx.getModel().getId();
        Long scenarioId = _ctx.getScenario().getId();
        Long fyId = _ctx.getFy().getId();
        Long periodId = _ctx.getPeriod().getId();
        Long orgId = _ctx.getOrg().getId();

        if (_ctx.getNowPaths() != null && _ctx.getNowPaths().size() == 2){
            if (!_ctx.getNowPaths().get(0).p2.equals(_ctx.getNowPaths().get(1).p2)) {
                cvtCurrencyNumber = _ctx.getNowPaths().get(1).p2;
            }
        }
        //获取多方数据
        return MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId,cvtCurrencyNumber).getMergeStatus();

    }


    /**
     * 更新折算状态
     */
    protected void updatePcStatus(String status, boolean isBegin) {

        // Without a target currency there is no PC record to update.
        if (cvtCurrencyNumber == null){
            //没有折算目标币别，说明没有进行折算
            return;
        }

        Long modelId = _ctx.getModel().getId();
        Long scenarioId = _ctx.getScenario().getId();
        Long fyId = _ctx.getFy().getId();
        Long periodId = _ctx.getPeriod().getId();
        Long orgId = _ctx.getOrg().getId();

        //获取多方数据
        MergeData  mergeData =  MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId,cvtCurrencyNumber);

        DynamicObject pcData =mergeData.getPcData();
        // A null PC record means nothing is saved.
        if (pcData != null) {
            pcData.set("calculatestatus", status);
            // Starting sets begintime and clears endtime, so a running task shows no end;
            // finishing sets only endtime and keeps the earlier begintime.
            if (isBegin) {
                pcData.set("begintime", TimeServiceHelper.now());
                pcData.set("endtime", null);
            } else {
                pcData.set("endtime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[]{pcData});
        }
    }

}
