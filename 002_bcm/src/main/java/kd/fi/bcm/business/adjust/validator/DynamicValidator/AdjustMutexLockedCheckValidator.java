package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * Takes the network mutex of each adjustment for the operation. An adjustment locked by another
 * user fails; the keys obtained are kept in the context under "successMutex" so the operation
 * can release them when it is done.
 */
public class AdjustMutexLockedCheckValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        Pair<String, String> result = AdjustmentServiceHelper.requestMutex(adjust.getLong("id"));
        // A null or empty message means the lock was obtained. Only then is the key recorded, so
        // only held keys are listed for release.
        if (result.p2 == null || result.p2.isEmpty()) {
            getCtx().addUserObject("successMutex", result.p1);
        } else {
            addErrorMessage(adjust, result.p2);
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustMutexLockedCheckValidator";
    }
}
