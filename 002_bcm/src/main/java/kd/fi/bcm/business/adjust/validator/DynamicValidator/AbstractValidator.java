/*
 * Checks adjustments one at a time against their detail rows and records problems in the
 * OperationResult passed in through setValidateResult. setCheckData stores the lists and marks
 * every adjustment of the batch as successful. validate then runs beforeValidate, validateSingle
 * for each adjustment, and afterValidate. An error message removes the adjustment's id from the
 * success ids, and afterValidate deletes such adjustments and their rows from the caller's list
 * and map in place. In warning-only mode errors become warnings and nothing is removed.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 基于DynamicObject的抽象校验器: checks adjustments (bcm_rptadjust) one by one together with their
 * detail rows (bcm_rptadjustdata). An adjustment that gets an error leaves the success ids of the
 * shared result and, after the run, the data lists, so later validators no longer see it.
 */
public abstract class AbstractValidator implements IValidator<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> {

    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractValidator.class);

    /**
     * 设置校验结果只为提示消息
     */
    private Boolean isOnlyWarning = false;
    /**
     * 操作上下文
     */
    private AdjustOperationContext ctx;
    /**
     * 校验结果
     */
    private OperationResult validateResult;
    /**
     * 校验日志
     */
    private AdjRecordLog adjLog;

    /**
     * These hold references to the caller's collections, not copies. afterValidate edits them and
     * then sets both to null.
     */
    private List<DynamicObject> adjustDys;
    private Map<Long, List<DynamicObject>> adjustDatas;

    //行错误提示缓存
    private final StringBuilder rowErrorCacher = new StringBuilder();

    /**
     * 有错误的明细分录id, kept across runs
     */
    private final Set<Long> errorDetailPkSet = new HashSet<>(16);

    /**
     * 设置待校验的数据，并把本批调整单加入校验成功的集合
     *
     * @param checkData p1待校验的调整单，p2明细分录(key 调整单id)
     */
    @Override
    public void setCheckData(Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> checkData) {
        this.adjustDys = checkData.p1;
        this.adjustDatas = checkData.p2;
        if (CollectionUtils.isEmpty(adjustDys)) {
            return;
        }
        // Merges the success ids already in the result with every id of this batch. LongUtil turns
        // each stored id into a Long so that ids from both sources compare alike. Example: stored
        // ids {5} and a batch with ids 5 and 7 give {5, 7}.
        Set<Long> successPkId = new HashSet<>(adjustDys.size());
        getValidateResult().getSuccessPkIds().forEach(succ -> successPkId.add(LongUtil.toLong(succ)));
        for (DynamicObject dy : adjustDys) {
            successPkId.add(dy.getLong("id"));
        }
        // The merged set is written back into the same result object rather than a new one,
        // because that object is the one the caller passed in.
        getValidateResult().getSuccessPkIds().clear();
        getValidateResult().getSuccessPkIds().addAll(successPkId);
    }

    @Override
    public void validate() {
        startWatch();
        beforeValidate();
        getAdjustDys().forEach(adjust -> {
            // An adjustment with no rows gets an empty list, never null.
            validateSingle(adjust, getAdjustDatas().getOrDefault(adjust.getLong("id"), Collections.emptyList()));
            // 一个调整单的行错误合并为一条错误
            if (rowErrorCacher.length() > 0) {
                addErrorMessage(adjust, rowErrorCacher.toString());
                rowErrorCacher.setLength(0);
            }
        });
        afterValidate();
        endWatch();
    }

    protected void beforeValidate() {
        // deliberate no-op hook: validators that prepare data before the run override it
    }

    //校验单个调整单数据
    protected abstract void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList);

    //校验完毕后，移除不在successPkIds里面的调整单及其分录
    protected void afterValidate() {
        // An adjustment whose id is still in the success set is kept. Any other is removed from
        // the list, and its rows from the map, so the next validator given the same collections
        // sees only the survivors.
        getAdjustDys().removeIf(adjustDy -> {
            Long adjId = adjustDy.getLong("id");
            if (getValidateResult().getSuccessPkIds().contains(adjId)) {
                return false;
            }
            getAdjustDatas().remove(adjId);
            return true;
        });
        // After validate the getters return null until setCheckData is called again.
        adjustDys = null;
        adjustDatas = null;
    }

    public List<DynamicObject> getAdjustDys() {
        return adjustDys;
    }

    public Map<Long, List<DynamicObject>> getAdjustDatas() {
        return adjustDatas;
    }

    @Override
    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    protected long getModelId() {
        return ctx.getModelId();
    }

    protected String getModelNum() {
        return ctx.getModelNum();
    }

    protected SchemeContext getSctx() {
        return ctx.getSctx();
    }

    protected long getScene() {
        return ctx.getScenarioId();
    }

    protected long getYear() {
        return ctx.getFyId();
    }

    protected long getPeriod() {
        return ctx.getPeriodId();
    }

    /**
     * A value computed once and shared by every validator that runs on the same context.
     */
    protected <T> T loadFromCache(String key, Supplier<T> loader) {
        // The value is held in the context's cache under the key, so validators that run on the
        // same context can share it.
        return ctx.getUsetObjectFromCache(key, loader::get);
    }

    @Override
    public void setAdjLog(AdjRecordLog log) {
        this.adjLog = log;
    }

    /**
     * 获取校验日志，未设置时新建
     */
    public AdjRecordLog getAdjLog() {
        if (adjLog == null) {
            adjLog = new AdjRecordLog();
        }
        return adjLog;
    }

    @Override
    public void setOnlyWarning(Boolean isOnlyWarning) {
        this.isOnlyWarning = isOnlyWarning;
    }

    @Override
    public Boolean isOnlyWarning() {
        return isOnlyWarning;
    }

    @Override
    public void setValidateResult(OperationResult op) {
        this.validateResult = op;
    }

    public OperationResult getValidateResult() {
        return validateResult;
    }

    protected String getOperationKey() {
        return (String) this.ctx.getProperty("OperationKey");
    }

    /**
     * A row with a null id is not recorded in the set, but its message is still added to the
     * buffer that validate turns into one error for the adjustment.
     */
    protected void addRowErrorMsg(DynamicObject rowData, String content) {
        if (rowData.get("id") != null) {
            errorDetailPkSet.add(rowData.getLong("id"));
        }
        rowErrorCacher.append(String.format(ResManager.loadKDString("分组号为%1$s序号为%2$s的明细分录%3$s", "AbstractValidator_1", "fi-bcm-business", new Object[0]),
                rowData.getString("groupnum"), rowData.getString("dseq"), content));
    }

    /**
     * The ids of the detail rows this validator found errors in, also in warning-only mode.
     */
    public Set<Long> getErrorDetailPkSet() {
        return errorDetailPkSet;
    }

    /**
     * 警告信息
     */
    protected void addWarningMessage(DynamicObject adjust, String content) {
        this.addMessage(adjust, content, ErrorLevel.Warning);
    }

    /**
     * 错误信息; in warning-only mode it is shown as a warning and the adjustment stays successful.
     */
    protected void addErrorMessage(DynamicObject adjust, String content) {
        // In warning-only mode the id stays in the success set, so afterValidate keeps the
        // adjustment.
        if (isOnlyWarning()) {
            this.addWarningMessage(adjust, content);
        } else {
            this.addMessage(adjust, content, ErrorLevel.Error);
            // Removing the id here is what makes afterValidate drop the adjustment and its rows.
            getValidateResult().getSuccessPkIds().remove(adjust.getLong("id"));
        }
    }

    protected void addMessage(DynamicObject adjust, String content, ErrorLevel errorLevel) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(errorLevel.name());
        info.setEntityKey(getEntityKey());
        info.setTitle(getOperationKey());
        info.setMessage(adjust.getString("number") + ":" + content);
        // Only errors carry the adjustment id as pk value; warnings are logged without it.
        if (ErrorLevel.Warning == errorLevel) {
            this.getAdjLog().addWarningMsg(info.getMessage());
        } else {
            info.setPkValue(adjust.getLong("id"));
            this.getAdjLog().addErrorMsg(info.getMessage());
        }
        // Uses the field directly, so setValidateResult must be called before any message is
        // added.
        validateResult.addErrorInfo(info);
    }

    /**
     * 生成关联分录的时候，来源属于关联类型的分录不需要校验
     * 新增差额分录的时候，行类型为2的分录不需要校验
     */
    protected boolean needCheck(DynamicObject rowData) {
        if ("btn_createlinkage".equals(this.getOperationKey())
                && EntrySourceEnum.getLinkListToString().contains(rowData.getString("entrysource"))) {
            return false;
        }
        if ("btn_adddiffentry".equals(this.getOperationKey()) && "2".equals(rowData.getString("entryrowtype"))) {
            return false;
        }
        return true;
    }

    private void startWatch() {
        // Timing is only taken and logged in debug mode.
        if (DebugServiceHelper.isDebugModel()) {
            LOG.startWatch();
        }
    }

    private void endWatch() {
        if (DebugServiceHelper.isDebugModel()) {
            LOG.infoEnd(String.format("校验[%s]执行耗时", getValidatorKey()));
        }
    }

    protected String getValidatorKey() {
        return this.getClass().getName();
    }

    public String getEntityKey() {
        return "bcm_rptadjust";
    }
}
