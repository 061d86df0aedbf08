package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Rejects adjustments whose organisation is archived in the smart consolidation of the
 * adjustment's scenario, year and period: the merge node for relation processes, otherwise the
 * organisation of each detail row.
 */
public class AdjustCheckArchiveStatusValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // Without rows nothing is checked, even for relation processes.
        if (adjustDataList.isEmpty()) {
            return;
        }
        long adjustId = adjust.getLong("id");
        Map<Long, Boolean> openMap = AdjustmentServiceHelper.checkArchiveEntrystatus(getModelId(),
                DynUtils.getBaseId(adjust, "scenario"), DynUtils.getBaseId(adjust, "year"),
                DynUtils.getBaseId(adjust, "period"), adjustDataList.toArray(new DynamicObject[0]));
        // Only an explicit FALSE rejects. An adjustment missing from the map counts as not
        // archived.
        if (Boolean.FALSE.equals(openMap.get(adjustId))) {
            addErrorMessage(adjust, ResManager.loadKDString("所属组织的智能合并状态已归档，不能执行操作。",
                    "AdjustCheckArchiveStatusValidator_0", "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckArchiveStatusValidator";
    }
}
