/*
 * Runs one batch operation over adjustment records that are loaded in a single query as model
 * objects. doJob builds a validator runner bound to the record log, then calls the hooks
 * beforeDispose, onAddValidators and onPrepareQueryParam, and loads the headers and their entry
 * lists by pkIds. It then runs beforeValidatorData, the validators, afterValidatorData and finally
 * the abstract dispose. The context must be set before doJob, because its model id is read there.
 * Any throwable is caught and written to the log, and the successes this task counted are taken
 * back off the log's total.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public abstract class AbstractBatchNewOperationTask implements IBatchOperationTask {

    /**
     * Counts only the successes this task added, so that on failure exactly these can be removed
     * from the log, whose total may also hold other counts.
     */
    private final AtomicInteger successCount = new AtomicInteger(0);

    private GlobalIdDistributer idDistributor;

    private AdjRecordLog log = new AdjRecordLog();

    private AdjustOperationContext _ctx;

    private AdjustOperTypeEnum operTypeEnum;

    private Map<String, Object> userDefineParam;

    private List<Long> pkIds;

    /**
     * Created once per task; doJob stamps the model id on it before onPrepareQueryParam may adjust
     * it for the load.
     */
    private final AdjustOperQueryParam queryParam = new AdjustOperQueryParam(Boolean.FALSE, 0);

    private AdjustValidatorExecute<Pair<List<IDynamicObjectModel>, Map<Long, List<IDynamicObjectModel>>>> validatorExecute;

    @Override
    public void doJob() {
        // 构造校验器
        this.validatorExecute = new AdjustValidatorExecute<>(_ctx());
        // The validators write into the same log the task reports to.
        this.validatorExecute.setAdjLog(getRecordLog());

        try {
            this.beforeDispose();
            this.onAddValidators(validatorExecute);
            // The model id is set before the hook runs, so overriders can read it or change other
            // settings on top of it.
            this.onPrepareQueryParam(this.queryParam.setModelId(_ctx().getModelId()));
            // p1 holds the loaded headers and p2 maps ids to lists of entry rows; the same two
            // objects pass through every later step.
            Pair<List<IDynamicObjectModel>, Map<Long, List<IDynamicObjectModel>>> adjustDataPair =
                    AdjustQueryServiceHelper.loadAdjustDataFromDB(this.getPkIds(), this.queryParam);

            this.beforeValidatorData(adjustDataPair.p1, adjustDataPair.p2);

            validatorExecute.excute(adjustDataPair);

            this.afterValidatorData(adjustDataPair.p1, adjustDataPair.p2);

            this.dispose(adjustDataPair.p1, adjustDataPair.p2);
        } catch (Throwable t) {
            getRecordLog().addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
            // Removes only this task's own successes; for example, 3 successes counted before a
            // failure take a log total of 10 down to 7.
            getRecordLog().getSuccessConut().addAndGet(successCount.get() * -1);
        }

    }

    void beforeValidatorData(List<IDynamicObjectModel> adjustDys, Map<Long, List<IDynamicObjectModel>> adjustDatas) {
    }


    /**
     * Empty by default; subclasses register their validators on the runner built in doJob.
     */
    void onAddValidators(AdjustValidatorExecute e) {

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

    void afterValidatorData(List<IDynamicObjectModel> adjustDys, Map<Long, List<IDynamicObjectModel>> adjustDatas) {
    }

    /**
     * Does the real work on the validated data; implementations call addSuccessCount per processed
     * record so that a later failure can roll the count back.
     */
    abstract void dispose(List<IDynamicObjectModel> adjustDys, Map<Long, List<IDynamicObjectModel>> adjustDatas);

    void addErrorOper(long pkId, String msg) {
        getRecordLog().addErrorMsg(pkId, msg);
    }

    protected void addWarnOper(long pkId, String msg) {
        getRecordLog().addWarningMsg(pkId, msg);
    }

    /**
     * Counts in two places: locally for the rollback in doJob, and in the log for reporting.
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
        return getUserDefineParam(key, null);
    }

    /**
     * Returns defaultVal when no parameters are set or the key is absent, but a key mapped to null
     * gives null; the cast is unchecked, so a wrong type fails at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    <T> T getUserDefineParam(String key, T defaultVal) {
        return userDefineParam == null ? defaultVal : (T) userDefineParam.getOrDefault(key, defaultVal);
    }

    public AdjustOperQueryParam getQueryParam() {
        return queryParam;
    }

    public GlobalIdDistributer getIdDistributor() {
        // Built on first use with the larger of the id count and 20 as its first argument, so 5
        // ids give 20 and 50 ids give 50; pkIds must be set before this.
        if (idDistributor == null) {
            idDistributor = new GlobalIdDistributer(Math.max(getPkIds().size(), 20), 1);
        }
        return idDistributor;
    }

    @Override
    public void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public AdjustOperTypeEnum getOperTypeEnum() {
        return operTypeEnum;
    }

}
