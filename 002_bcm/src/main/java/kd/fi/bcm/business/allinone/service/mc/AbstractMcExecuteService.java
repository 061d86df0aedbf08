package kd.fi.bcm.business.allinone.service.mc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PresetConstant;

/**
 * A merge-control step started from the merge-control list for one organization (calculation,
 * conversion): it keeps the organization's calculation states and those that depend on them up to
 * date, and logs the operation.
 */
public abstract class AbstractMcExecuteService extends AbstractExecuteService {

    /**
     * Writes the operation log of the step with its outcome.
     */
    @Override
    protected void afterExecuteService() {
        // Any collected error, a failed rule included, makes the outcome a failure.
        String result = logCollector.length() == 0
                ? ResManager.loadKDString("成功", "AbstractMcExecuteService_1", "fi-bcm-business", new Object[0])
                : ResManager.loadKDString("失败", "AbstractMcExecuteService_2", "fi-bcm-business", new Object[0]);
        // The operation and the outcome are joined without a space (%5$s%6$s). The context must
        // hold an organization here.
        String desc = String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s%6$s", "AbstractMcExecuteService_0",
                "fi-bcm-business", new Object[0]), _ctx.getOrg().getNumber(), _ctx.getScenario().getNumber(),
                _ctx.getFy().getNumber(), _ctx.getPeriod().getNumber(), operateType(), result);
        // This runs from the finally block of executeService, so a skipped or failed step is
        // logged too.
        OperationLogUtil.writeOperationLog(operateType(), desc, _ctx.getModel().getId(), "bcm_mergecontrollist");
    }

    @Override
    protected ScopeBuilder genRunScriptScope() {
        // The entity is limited to this organization and the currency to its own currency (EC).
        ScopeBuilder ss = new ScopeBuilder();
        ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().getNumber());
        ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().getNumber());
        ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().getNumber());
        ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getEC());
        ss.addDimensionScope(PresetConstant.ENTITY_DIM, orgNode.getNumber());
        return ss;
    }

    /** The name of the operation in the operation log. */
    protected abstract String operateType();

    /**
     * Sets the calculation state of the organization's own-currency row; the start clears the end
     * time of an earlier run.
     */
    protected void updateEcStatus(String calcStatus, boolean isBegin) {
        DynamicObject ecData = mergeData.getEcData();
        // An organization without an own-currency row gets no state change and no save.
        if (ecData == null) {
            return;
        }
        ecData.set("calculatestatus", calcStatus);
        if (isBegin) {
            ecData.set("begintime", TimeServiceHelper.now());
            // The start clears the end time, so a running calculation does not show the end of an
            // earlier run.
            ecData.set("endtime", null);
        } else {
            ecData.set("endtime", TimeServiceHelper.now());
        }
        // Both the start and the end record the run's progress id.
        ecData.set("progressid", _ctx.getProgressId());
        SaveServiceHelper.save(new DynamicObject[] {ecData});
    }

    /**
     * The own-currency data changed, so every converted row of the organization has to be converted
     * again.
     */
    protected void updateConvertStatus() {
        List<DynamicObject> changed = new ArrayList<>(mergeData.getAllConvertData().size());
        for (DynamicObject row : mergeData.getAllConvertData()) {
            // Only rows that were calculated successfully are reset. Rows in any other state keep
            // it.
            if (McStatus.CALC_SUCCESS.equals(row.getString("calculatestatus"))) {
                row.set("calculatestatus", McStatus.CALC_NONE);
                changed.add(row);
            }
        }
        // The changed rows are saved in one call, and nothing is saved when none changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The parent merges this organization's data in the given currency, so its calculation in that
     * currency is due again.
     */
    protected void updateParentStatus(String currencyNumber) {
        String parentNumber = orgNode.getParentNumber();
        // The top organization has no parent, and without a currency there is nothing to reset.
        if (parentNumber == null || parentNumber.isEmpty() || currencyNumber == null) {
            return;
        }
        MergeStatusHelper.updateCalcStatusByCurrencyNum(_ctx.getModel().getId(), _ctx.getScenario().getId(),
                _ctx.getFy().getId(), _ctx.getPeriod().getId(), parentNumber, currencyNumber);
    }
}
