package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Checks the person running a cancel step: only the user who submitted an adjustment may cancel
 * the submit, and only the user who ratified it may cancel the ratify. Adjustments with no
 * recorded submitter or ratifier pass; other steps have no person rule.
 */
public class AdjustCheckOperPersonValidator extends AbstractValidator {

    private final AdjustOperTypeEnum operType;

    /**
     * The step picks the person rule; steps other than the two cancels never add an error.
     */
    public AdjustCheckOperPersonValidator(AdjustOperTypeEnum operType) {
        this.operType = operType;
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        long userId = RequestContext.get().getCurrUserId();
        if (operType == AdjustOperTypeEnum.CANCELCOMITOPERATION) {
            long submitter = DynUtils.getBaseId(adjust, "submitter");
            // A submitter id of 0 counts as no recorded submitter, so any user may cancel the
            // submit.
            if (submitter != 0L && submitter != userId) {
                addErrorMessage(adjust, ResManager.loadKDString("只有提交人才能取消提交。",
                        "AdjustCheckOperPersonValidator_0", "fi-bcm-business", new Object[0]));
            }
        } else if (operType == AdjustOperTypeEnum.CANCELRATIFYOPERATION) {
            long ratifier = DynUtils.getBaseId(adjust, "ratifier");
            // As with the submitter, a ratifier id of 0 lets any user cancel the ratify.
            if (ratifier != 0L && ratifier != userId) {
                addErrorMessage(adjust, ResManager.loadKDString("只有批准人才能取消批准。",
                        "AdjustCheckOperPersonValidator_1", "fi-bcm-business", new Object[0]));
            }
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckOperPersonValidator";
    }
}
