/*
 * Runs the same batch pipeline over DynamicObject rows, handing the loading to
 * AdjustOperationThreadHelper.groupAdjustList. doJob builds a validator runner bound to the log
 * and runs beforeDispose, onAddValidators and onPrepareQueryParam. It then passes pkIds and the
 * query settings to the helper, whose callback runs beforeValidatorData, the validators,
 * afterValidatorData and dispose on the header list and entry map it receives. By default every
 * header must have entry rows; if it has none, the validator records an error. A throwable
 * reaching doJob is logged, and all successes this task counted are removed from the log's total.
 * Subclasses that create records draw new ids and numbers from the two distributors.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.model.GlobalNumberDistributer;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * 调整操作
 *
 */
abstract class AbstractBatchOperationTask implements IBatchOperationTask {

    private final AtomicInteger successCount = new AtomicInteger(0);

    /**
     * Per-task id source, created eagerly with fixed arguments rather than sized from pkIds.
     */
    private final GlobalIdDistributer idDistributor = new GlobalIdDistributer(20, 10);

    /**
     * Static, so every instance of every subclass shares this one distributor for bcm_rptadjust.
     */
    private final static GlobalNumberDistributer numberDistributor =
            new GlobalNumberDistributer("bcm_rptadjust", "createtime");

    private AdjRecordLog log = new AdjRecordLog();

    private AdjustOperationContext _ctx;

    private AdjustOperTypeEnum operTypeEnum;

    private Map<String, Object> userDefineParam;

    private List<Long> pkIds;

    /**
     * Set up once per task; doJob adds the model id and onPrepareQueryParam may adjust it before
     * the helper loads data with it.
     */
    private final AdjustOperQueryParam queryParam = new AdjustOperQueryParam(Boolean.FALSE, 0);

    private AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute;

    @Override
    public void doJob() {
        // 构造校验器
        this.validatorExecute = new AdjustValidatorExecute<>(_ctx());
        // Validator errors go into the same log that the task reports to.
        this.validatorExecute.setAdjLog(getRecordLog());

        try {
            this.beforeDispose();
            this.onAddValidators(validatorExecute);
            this.onPrepareQueryParam(this.queryParam.setModelId(_ctx().getModelId()));

            // If the helper calls back more than once, the same validator runner and hooks serve
            // every call, so any state they keep carries across calls.
            AdjustOperationThreadHelper.groupAdjustList(this.getPkIds(), this.queryParam, (adjustDys, adjustDatas) -> {

                this.beforeValidatorData(adjustDys, adjustDatas);

                // onePair wraps the two arguments into the pair shape that the validators are
                // typed for.
                validatorExecute.excute(Pair.onePair(adjustDys, adjustDatas));

                this.afterValidatorData(adjustDys, adjustDatas);

                this.dispose(adjustDys, adjustDatas);
            });
        } catch (Throwable t) {
            getRecordLog().addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
            // Takes back every success this task counted, including those from callbacks that
            // finished before the failure; for example, 4 of them lower a total of 9 to 5.
            getRecordLog().getSuccessConut().addAndGet(successCount.get() * -1);
        }

    }

    void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
    }


    /**
     * Default check: a header whose entry list is empty gets an error. An override that does not
     * call super loses this check.
     */
    void onAddValidators(AdjustValidatorExecute e) {
        e.addValidator(new AbstractValidator() {
            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                if (CollectionUtil.isEmpty(adjustDataList)) {
                    addErrorMessage(adjust, ResManager.loadKDString("明细分录不能为空。", "AbstractBatchOperationTask_1", "fi-bcm-business", new Object[0]));
                }
            }
        });
    }

     void beforeDispose(){

    }

    /**
     * 准备查询参数
     *
     * @param queryParam queryParam
     */
    void onPrepareQueryParam(AdjustOperQueryParam queryParam) {

    }

    void afterValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
    }


    /**
     * Does the real work on each validated batch; call addSuccessCount per processed record so a
     * later failure can undo it.
     */
    abstract void dispose(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas);

    /**
     * These messages carry no record id, so they are not tied to a particular adjustment.
     */
    void addErrorOper(String msg) {
        getRecordLog().addErrorMsg(msg);
    }

    protected void addWarnOper(String msg) {
        getRecordLog().addWarningMsg(msg);
    }

    /**
     * Counts locally for rollback in doJob and in the log for reporting.
     */
    protected void addSuccessCount() {
        successCount.incrementAndGet();
        getRecordLog().addSuccessCount();
    }


    public List<Long> getPkIds() {
        return pkIds;
    }


    public AdjRecordLog getRecordLog() {
        return log;
    }

    @Override
    public void setLog(AdjRecordLog log) {
        this.log = log;
    }

    public AdjustOperationContext _ctx() {
        return _ctx;
    }

    @Override
    public void set_ctx(AdjustOperationContext _ctx) {
        this._ctx = _ctx;
    }

    @Override
    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    @Override
    public void setUserDefineParam(Map<String, Object> userDefineParam) {
        this.userDefineParam = userDefineParam;
    }

    <T> T getUserDefineParam(String key) {
        // Returns null when no parameters were set or the key is absent; the cast is unchecked, so
        // a wrong type fails at the caller.
        return userDefineParam == null ? null : (T) userDefineParam.get(key);
    }

    public AdjustOperQueryParam getQueryParam() {
        return queryParam;
    }

    public GlobalIdDistributer getIdDistributor() {
        return idDistributor;
    }

    public static GlobalNumberDistributer getNumberDistributor() {
        return numberDistributor;
    }

    @Override
    public void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public AdjustOperTypeEnum getOperTypeEnum() {
        return operTypeEnum;
    }
}
