package kd.fi.bcm.business.adjust.validator;

import java.util.Collection;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.Pair;

/**
 * A check run by AdjustValidatorExecute on the data of one group of adjustments. Before each run
 * the executor hands it the shared context, result and log and the data to check.
 *
 * @param <T> the data checked, usually the adjustments paired with their detail rows
 */
public interface IValidator<T> {

    /**
     * The executor sets the context, result, log and data before each validate call.
     */
    void setCtx(AdjustOperationContext ctx);

    void setValidateResult(OperationResult op);

    void setAdjLog(AdjRecordLog log);

    void setCheckData(T checkData);

    /**
     * Runs the check on the data set last.
     */
    void validate();

    /**
     * In warning-only mode errors are reported as warnings and no adjustment fails.
     */
    void setOnlyWarning(Boolean isOnlyWarning);

    Boolean isOnlyWarning();

    /**
     * Whether there is anything to check: data of the form (adjustments, rows) with no adjustment
     * left, or no data at all, is skipped.
     */
    default Boolean isContinueValidate(T checkData) {
        // No data means nothing to check.
        if (checkData == null) {
            return Boolean.FALSE;
        }
        // Only a Pair whose first element is a collection is looked into. Any other non-null data
        // is always checked.
        if (checkData instanceof Pair && ((Pair<?, ?>) checkData).p1 instanceof Collection) {
            return !((Collection<?>) ((Pair<?, ?>) checkData).p1).isEmpty();
        }
        return Boolean.TRUE;
    }
}
