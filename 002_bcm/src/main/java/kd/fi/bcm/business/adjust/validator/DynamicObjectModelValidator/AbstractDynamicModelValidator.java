/*
 * Base for validators that check a batch of adjustment headers together with their entry rows,
 * which are grouped by header id. setCheckData stores the batch and adds each header id to the
 * shared result's success set. validate then runs validateSingle for each header, turns the row
 * messages collected during that call into one error for the header, and afterValidate removes
 * headers whose ids have left the success set, together with their rows. The list and map are
 * changed in place, so later validators in the chain see only headers that still pass. Each
 * message is written both to the OperationResult and to the adjust log.
 */
package kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.operation.AdjDynamicModelConsumer;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 基于IDynamicObjectModel的抽象校验器
 */
public abstract class AbstractDynamicModelValidator implements IValidator<Pair<List<IDynamicObjectModel>, Map<Long, List<IDynamicObjectModel>>>> {
    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractValidator.class);

    /**
     * 设置校验结果只为提示消息
     */
    private Boolean isOnlyWarning = false;
    /**
     * 操作上下文，里面包含校验实体
     **/
    private AdjustOperationContext ctx;
    /**
     * 根据当前的操作，设置校验结果提示信息
     **/
    private OperationResult validateResult;

    /**
     * 当前的校验日志
     **/
    private AdjRecordLog adjLog;

    /**
     * These two fields are set by setCheckData and set back to null by afterValidate, so each
     * validate call needs a preceding setCheckData.
     */
    private List<IDynamicObjectModel> adjustDys;
    private Map<Long, List<IDynamicObjectModel>> adjustDatas;

    //行错误提示缓存
    private final StringBuilder rowErrorCacher = new StringBuilder();

    /**
     * 设置待校验的数据，并把本批调整单加入校验成功的集合
     *
     * @param checkData p1待校验的调整单，p2明细分录的数据结构(map,key pkid,value 分录集合)
     */
    @Override
    public void setCheckData(Pair<List<IDynamicObjectModel>, Map<Long, List<IDynamicObjectModel>>> checkData) {
        this.adjustDys = checkData.p1;
        this.adjustDatas = checkData.p2;
        // For an empty or null header list the fields are still stored, but nothing is added to
        // the success set.
        if (CollectionUtils.isEmpty(adjustDys)) {
            return;
        }
        //上次检验成功的
        Set<Long> successPkId = new HashSet<>(adjustDys.size());
        // The earlier success ids are merged with this batch. For example, success {1,2} and batch
        // ids {2,3} give {1,2,3}, because the set drops the duplicate. Existing ids must be Long
        // for the cast.
        getValidateResult().getSuccessPkIds().forEach(succ -> successPkId.add((Long) succ));
        for (IDynamicObjectModel dy : adjustDys) {
            successPkId.add(dy.getLong("id"));
        }
        // The collection is cleared and refilled rather than replaced, so the result keeps the
        // same success collection object.
        getValidateResult().getSuccessPkIds().clear();
        getValidateResult().getSuccessPkIds().addAll(successPkId);
    }

    /**
     * 这里的意味着上层会针对已经设置过值的校验器执行
     */
    @Override
    public void validate() {
        startWatch();
        beforeValidate();
        iterator((singleAdjust, singleAdjustDatas) -> {
            validateSingle(singleAdjust, singleAdjustDatas);
            // validateSingle fills rowErrorCacher with row messages, which are reported as one
            // error for this header. The buffer is then emptied so messages never carry over to
            // the next header.
            if (rowErrorCacher.length() > 0) {
                addErrorMessage(singleAdjust, rowErrorCacher.toString());
                rowErrorCacher.setLength(0);
            }
        });
        afterValidate();
        endWatch();
    }

    protected void beforeValidate() {
    }

    //校验单个调整单数据
    protected abstract void validateSingle(IDynamicObjectModel singleAdjust, List<IDynamicObjectModel> singleAdjustDatas);

    //校验完毕后，移除不在successPkIds里面的调整单及其分录
    protected void afterValidate() {
        // Headers missing from the success set are removed from the list, and their rows are
        // removed from the map. Both are the objects passed to setCheckData, so the change is
        // visible after this validator returns.
        getAdjustDys().removeIf(adjustDy -> {
            Long adjId = adjustDy.getLong("id");
            if (getValidateResult().getSuccessPkIds().contains(adjId)) {
                return false;
            }
            getAdjustDatas().remove(adjId);
            return true;
        });
        adjustDys = null;
        adjustDatas = null;
    }

    protected void iterator(AdjDynamicModelConsumer adjConsumer) {
        getAdjustDys().forEach(adjustDy ->
                adjConsumer.accept(adjustDy, getAdjustDatas().getOrDefault(adjustDy.getLong("id"), Collections.emptyList()))
        );
    }

    public List<IDynamicObjectModel> getAdjustDys() {
        return adjustDys;
    }

    public Map<Long, List<IDynamicObjectModel>> getAdjustDatas() {
        return adjustDatas;
    }

    @Override
    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void setAdjLog(AdjRecordLog log) {
        this.adjLog = log;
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

    protected void addRowErrorMsg(IDynamicObjectModel rowData, String content) {
        // Each row message is prefixed with the row's group number and sequence. Messages for one
        // header are joined with no separator.
        rowErrorCacher.append(String.format(ResManager.loadKDString("分组号为%1$s序号为%2$s的明细分录%3$s", "AbstractValidator_1", "fi-bcm-business", new Object[0]),
                rowData.getString("groupnum"), rowData.getString("dseq"), content));
    }

    /**
     * 警告信息
     *
     * @param adjust
     * @param content
     */
    protected void addWarningMessage(IDynamicObjectModel adjust, String content) {
        this.addMessage(adjust, content, ErrorLevel.Warning);
    }

    /**
     * 错误信息
     *
     * @param adjust
     * @param content
     */
    protected void addErrorMessage(IDynamicObjectModel adjust, String content) {
        // In warning-only mode the error is downgraded and the header stays in the success set.
        if (isOnlyWarning()) {
            this.addWarningMessage(adjust, content);
        } else {
            this.addMessage(adjust, content, ErrorLevel.Error);
            // Removing the id is what makes afterValidate drop this header and its rows.
            getValidateResult().getSuccessPkIds().remove(adjust.getLong("id"));
        }
    }

    protected void addMessage(IDynamicObjectModel adjust, String content, ErrorLevel errorLevel) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(errorLevel.name());
        info.setEntityKey(getEntityKey());
        info.setTitle(getOperationKey());
        info.setMessage(adjust.getString("number") + ":" + content);

        // Only error entries carry the header id as pkValue; warnings are logged without it.
        if (ErrorLevel.Warning == errorLevel) {
            this.getAdjLog().addWarningMsg(info.getMessage());
        } else {
            info.setPkValue(adjust.getLong("id"));
            this.getAdjLog().addErrorMsg(info.getMessage());
        }
        // 保存错误日志
        validateResult.addErrorInfo(info);
    }

    /**
     * 生成关联分录的时候，来源属于关联类型的分录不需要校验
     * 新增差额分录的时候，行类型为2的分录不需要校验
     */
    protected boolean needCheck(IDynamicObjectModel rowData) {
        // Which rows are exempt depends on the operation key set on the context by the executor.
        if ("btn_createlinkage".equals(this.getOperationKey())
                && EntrySourceEnum.getLinkListToString().contains(rowData.getString("entrysource"))) {
            return false;
        }
        if ("btn_adddiffentry".equals(this.getOperationKey()) && "2".equals(rowData.getString("entryrowtype"))) {
            return false;
        }
        return true;
    }

    /**
     * 获取校验日志，未设置时新建
     *
     * @return
     */
    public AdjRecordLog getAdjLog() {
        // A log is created on first use when none was set.
        if (adjLog == null) {
            adjLog = new AdjRecordLog();
        }
        return adjLog;
    }

    private void startWatch() {
        // Timing is recorded only in debug mode.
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

    @Override
    public Boolean isContinueValidate(Pair<List<IDynamicObjectModel>, Map<Long, List<IDynamicObjectModel>>> checkData) {
        return IValidator.super.isContinueValidate(checkData);
    }

    public AdjustOperationContext _ctx() {
        return ctx;
    }
}
