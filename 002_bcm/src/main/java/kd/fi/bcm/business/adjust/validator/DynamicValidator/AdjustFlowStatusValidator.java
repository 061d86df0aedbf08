package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Checks that an adjustment's status allows the flow step being run: submit from saved or sent
 * back; ratify and cancel-submit from submitted; cancel-ratify from ratified; audit from
 * submitted or ratified, and straight from temporarily saved, saved or sent back when model
 * parameter CM046 is on; send-back from submitted or audited. The step is the context's
 * operation type, or else the one named by the operation key.
 */
public class AdjustFlowStatusValidator extends AbstractValidator {

    private AdjustOperTypeEnum operType;
    private boolean directAudit;

    @Override
    protected void beforeValidate() {
        super.beforeValidate();
        // The context's operation type wins; the operation key is looked up only when the context
        // has none.
        operType = getCtx().getOperTypeEnum();
        if (operType == null && getOperationKey() != null) {
            // Takes the first type whose operation equals the key. When nothing matches, operType
            // stays null and every adjustment passes unchecked.
            operType = Arrays.stream(AdjustOperTypeEnum.values())
                    .filter(type -> type.getOperation().equals(getOperationKey())).findFirst().orElse(null);
        }
        // This is read once per run, so all adjustments of the batch see the same set of audit
        // statuses.
        directAudit = ConfigServiceHelper.getBoolParam(getModelId(), "CM046");
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (operType == null) {
            return;
        }
        String status = adjust.getString("status");
        RptAdjustStatusEnum statusEnum = RptAdjustStatusEnum.getStatusEnumBy(status);
        // A status that maps to no enum value always fails, and the message then shows the raw
        // stored string.
        if (statusEnum == null || !allowedStatus(operType).contains(statusEnum)) {
            addErrorMessage(adjust, String.format(ResManager.loadKDString("%1$s状态的分录不支持%2$s操作。", "AdjustFlowOperation_1",
                    "fi-bcm-business", new Object[0]), statusEnum == null ? status : statusEnum.text(), operType.getName()));
        }
    }

    private Set<RptAdjustStatusEnum> allowedStatus(AdjustOperTypeEnum type) {
        switch (type) {
            case COMITOPERATION:
                return EnumSet.of(RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.BACK);
            case RATIFYOPERATION:
            case CANCELCOMITOPERATION:
                return EnumSet.of(RptAdjustStatusEnum.COMMIT);
            case CANCELRATIFYOPERATION:
                return EnumSet.of(RptAdjustStatusEnum.RATIFY);
            case AUDITOPERATION:
            case AUTOAUDITOPERATION:
                // With CM046 on, audit may skip submit and ratify and start from a temporarily
                // saved, saved or sent-back entry.
                return directAudit
                        ? EnumSet.of(RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.RATIFY, RptAdjustStatusEnum.TEMPSAVE,
                                RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.BACK)
                        : EnumSet.of(RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.RATIFY);
            case BACKOPERATION:
                return EnumSet.of(RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.AUDIT);
            default:
                // Steps without a status rule accept every status.
                return EnumSet.allOf(RptAdjustStatusEnum.class);
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustFlowStatusValidator";
    }
}
