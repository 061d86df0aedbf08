/*
 * Runs a chain of registered validators over adjustment data, with all of them sharing one
 * operation context, one OperationResult and one log. Validators are kept in registration order
 * and keyed by their runtime class, so every group is checked by each validator in that order. The
 * list entry point loads the given ids group by group as pairs of adjustment headers and their
 * entry rows, and runs the whole chain on each group, so messages from every group collect in the
 * same result. Callers register validators and may set the result, log and operation key before
 * calling excute.
 */
package kd.fi.bcm.business.adjust.validator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.common.Pair;

/**
 * 调整单的校验执行器，按注册顺序执行各校验器
 * 1、单条明细数据校验
 * 2、单个调整单的校验
 * 3、多个调整单的完整性校验
 */
public class AdjustValidatorExecute<T> {

    /**
     * 操作上下文
     **/
    private AdjustOperationContext ctx;

    /**
     * 规则集
     **/
    private final LinkedHashMap<Class, IValidator<T>> validators = new LinkedHashMap<>(10);

    /**
     * 根据当前的操作，设置校验结果提示信息
     **/
    private OperationResult validateResult;

    /**
     * 当前的校验日志
     **/
    private AdjRecordLog adjLog;

    public AdjustValidatorExecute(long modelId) {
        this.ctx = new AdjustOperationContext(modelId);
    }

    public AdjustValidatorExecute(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * LinkedHashMap.put on a class that is already registered replaces that validator but keeps
     * its original place in the run order.
     */
    public void addValidator(IValidator validator) {
        validators.put(validator.getClass(), validator);
    }

    /**
     * The flag is set before registering, so this validator reports its errors as warnings and
     * never removes ids from the success set.
     */
    public void addOnlyWarningValidator(IValidator validator) {
        validator.setOnlyWarning(true);
        addValidator(validator);
    }

    /**
     * 按调整单分组加载数据后逐组执行校验
     *
     * @param pkIds
     * @return
     */
    public OperationResult excute(List<Object> pkIds) {
        AdjustOperQueryParam queryParam = new AdjustOperQueryParam(true, 0);

        // Each loaded group is wrapped as a Pair of headers and an entry map and cast to T, so
        // this path requires T to be that pair type.
        AdjustOperationThreadHelper.groupAdjustList(pkIds, queryParam,
                (adjustDys, adjustDatas) ->
                        excute((T) Pair.onePair(adjustDys, adjustDatas))
        );
        return getValidateResult();
    }

    public OperationResult excute(T checkdata) {
        validators.forEach((className, validator) -> {
            // The same validator instances are reused for every group, so they are bound again to
            // the shared context, result and log before each run.
            validator.setCtx(this.ctx);
            validator.setValidateResult(getValidateResult());
            validator.setAdjLog(adjLog);
            validator.setCheckData(checkdata);
            // setCheckData has already run, so its effects, such as the base validator adding ids
            // to the success set, still apply when a validator skips this data.
            if (validator.isContinueValidate(checkdata)) {
                //执行校验（单条数据、单个调整数据、多个调整单数据完整性）
                validator.validate();
            }
        });
        return getValidateResult();
    }

    public boolean isSuccess() {
        return getValidateResult().isSuccess();
    }

    public void setValidateResult(OperationResult validateResult) {
        this.validateResult = validateResult;
    }

    public Collection<IValidator<T>> getValidators() {
        return validators.values();
    }

    public OperationResult getValidateResult() {
        // The result is created lazily, so validators are always handed a non-null result.
        if (validateResult == null) {
            validateResult = new OperationResult();
            setValidateResult(validateResult);
        }
        return validateResult;
    }

    /**
     * 设置操作key，用于错误信息提示
     *
     * @param operationKey
     */
    public void setOperationKey(String operationKey) {
        // Any earlier value is removed first, so the context holds a single OperationKey, which
        // validators read back as the message title.
        ctx.getUserObject().removeAll("OperationKey");
        // 设置操作key
        ctx.addUserObject("OperationKey", operationKey);
    }

    public void setAdjLog(AdjRecordLog adjLog) {
        // Null is ignored and the current log is kept; the base validator creates its own log when
        // it is given none.
        if (adjLog != null) {
            this.adjLog = adjLog;
        }
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }
}
