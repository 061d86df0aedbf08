/*
 * Moves selected report adjustments forward through submit, ratify or audit. The constructor reads
 * year, scenario and period from the selected records and turns on the operation mutex.
 * beforeExcute fixes the target status, the registered validators filter the records, and
 * dealAdjustDatas marks each record that passes as a success. afterExcute then applies one batch
 * change. Manual audit writes system entries through doSysToMdd and updates the check template
 * state. The other types, including cancel types from the subclass, rewrite the status columns by
 * SQL. Every run ends by writing an operation log with the target status text.
 */
package kd.fi.bcm.business.adjust.operation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckOperPersonValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckRelativeDataValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustFlowStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 提交/批准/审核，以及取消提交、取消批准的状态更新
 */
public class AdjustFlowOperation extends AbstractAdjustOperation implements IAdjustOperationLogService {
    /**
     * The year, period and scene all come from one queried record, so the selected adjustments are
     * assumed to share them.
     */
    private final long year;
    private final long period;
    private final long scene;
    private final AdjustOperTypeEnum opType;
    /**
     * Target status set by beforeExcute. It is then read by batchUpdateAdjustStatus and the log
     * text, so beforeExcute must run first.
     */
    protected RptAdjustStatusEnum tarStatus;

    public AdjustFlowOperation(AdjustOperationContext ctx, List<Long> pkids, AdjustOperTypeEnum opType) {
        super(ctx.getModelId(), pkids);
        this.setActx(ctx);
        // queryOne returns a single row for the whole id set. A null result means no selected id
        // exists, including an empty list, and the constructor then throws before any state is
        // set.
        DynamicObject one = QueryServiceHelper.queryOne("bcm_rptadjust", "year,scenario,period",
                new QFilter("id", "in", pkids).toArray());

        if (one == null) {
            throw new KDBizException(ResManager.loadKDString("请至少选中一条数据。", "AdjustSaveOperation_0", "fi-bcm-business", new Object[0]));
        }

        this.opType = opType;
        this.year = one.getLong("year");
        this.period = one.getLong("period");
        this.scene = one.getLong("scenario");
        // Turns on the mutex so concurrent flow operations do not run over each other.
        this.setOpenMutex(true);
    }

    @Override
    protected void beforeExcute() {
        switch (getOperationType()) {
            case COMITOPERATION:
                this.tarStatus = RptAdjustStatusEnum.COMMIT;
                break;
            case RATIFYOPERATION:
                this.tarStatus = RptAdjustStatusEnum.RATIFY;
                break;
            case AUDITOPERATION:
            // Manual and automatic audit both target AUDIT. Only manual audit is treated as
            // system-to-detail by isSysToMDD, so automatic audit ends in batchUpdateAdjustStatus.
            case AUTOAUDITOPERATION:
                this.tarStatus = RptAdjustStatusEnum.AUDIT;
                break;
            default:
                throw new KDBizException("only support COMIT & RATIFY & AUDIT operation");
        }
    }

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        // The system-entry path loads with load type 3 plus extra adjustment and entry fields,
        // which doSysToMdd is then given through the loaded data.
        if (isSysToMDD()) {
            queryParam.setLoadType(3);
            queryParam.addExtraAdjustField("allshareorg");
            queryParam.addExtraAdjustField("spreadjson");
            queryParam.addExtraAdjustField("data");
            queryParam.addExtraAdjustField("description");
            queryParam.addExtraAdjustField("checkstatus");
            queryParam.addExtraAdjustField("iscontinuous");
            queryParam.addExtraAdjustField("checkrecord");

            queryParam.addExtraAdjustDataField("ruleexpr");
            queryParam.addExtraAdjustDataField("calculatecontent");
            queryParam.addExtraAdjustDataField("description");
        }
    }

    protected boolean isSysToMDD() {
        return AdjustOperTypeEnum.AUDITOPERATION == getOperationType();
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // Keeps whatever validators the parent registers, then adds the flow checks.
        super.onAddValidators(e);
        e.addValidator(new AdjustSceneVersionValidator());
        e.addValidator(new AdjustFlowStatusValidator());
        e.addValidator(new AdjustCheckRelativeDataValidator());
        e.addValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustCheckPermValidator());
        e.addValidator(new AdjustCheckDimMemValidator());
        e.addValidator(new AdjustCheckArchiveStatusValidator());
        e.addValidator(new AdjustCheckOperPersonValidator(getOperationType()));
        // 操作类型属于审核：插入系统分录到明细
        if (isSysToMDD()) {
            e.addValidator(new AdjustCheckDataSysToMDDValidator());
        }
    }


    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        // Only records success here; no row is written per record. All persistence happens once in
        // afterExcute for the whole success list.
        addSuccessOper(adjustDy.getLong("id"));
    }

    @Override
    protected void afterExcute() {
        // 更新成功状态，其他状态不变
        if (getOperationResult().getSuccessPkIds().size() > 0) {
            if (isSysToMDD()) {
                // 插入系统分录
                List<Long> pks = getOperationResult().getSuccessPkIds().parallelStream().map(LongUtil::toLong).collect(Collectors.toList());
                AdjustCheckServiceHelper.doSysToMdd(getModelId(), scene, year, period, pks, true, getRecordLog());
                AdjustmentServiceHelper.updateCheckTmplState(getModelId(), pks, true);
            } else {
                batchUpdateAdjustStatus(getOperationResult().getSuccessPkIds());
            }
        }
        // Logged even when nothing succeeded, against the full selected id list.
        writeOperationLog(getOperationResult(), getModelId(), getPkids(), tarStatus.text());
    }


    /**
     * Builds one UPDATE for all successful ids. The caller only invokes it with a non-empty list,
     * since an empty IN list would be invalid SQL. Duplicate ids are removed first.
     */
    protected void batchUpdateAdjustStatus(List<Object> successPkIds) {
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");
        // Wraps the current time in the JDBC timestamp escape, for example " {ts'<now>'} ". The
        // pattern above gives the yyyy-MM-dd HH:mm:ss form the escape needs.
        String nowTime = String.format(" {ts'%s'} ", df.format(TimeServiceHelper.now()));
        String userId = String.format(" %s ", RequestContext.get().getCurrUserId());
        String[] succids = successPkIds.stream().map(Object::toString).distinct().toArray(String[]::new);

        StringBuilder sb = new StringBuilder("update t_bcm_rptadjust set ");
        // Every SET item ends with a comma because fmodifierid is always appended last without
        // one.
        sb.append("fstatus =").append(tarStatus.status()).append(",");

        // Submit and ratify stamp their own time and user columns, and the matching cancel types
        // reset them to null and 0. Other types, such as automatic audit or cancel submit's SAVE
        // change, otherwise only change status and the modify fields. For example, COMITOPERATION
        // yields fstatus, fsubmittime, fsubmitterid, fmodifytime and fmodifierid.
        switch (getOperationType()) {
            case COMITOPERATION:
                sb.append("fsubmittime =").append(nowTime).append(",");
                sb.append("fsubmitterid =").append(userId).append(",");
                break;
            case RATIFYOPERATION:
                sb.append("fratifytime =").append(nowTime).append(",");
                sb.append("fratifierid =").append(userId).append(",");
                break;
            case CANCELRATIFYOPERATION:
                sb.append("fratifytime = null").append(",");
                sb.append("fratifierid = 0").append(",");
                break;
            case CANCELCOMITOPERATION:
                sb.append("fsubmittime = null").append(",");
                sb.append("fsubmitterid = 0").append(",");
                break;
            default:
                break;
        }

        sb.append("fmodifytime = ").append(nowTime).append(",");
        sb.append("fmodifierid = ").append(userId);
        sb.append(" where fid in (").append(String.join(",", succids)).append(")");

        DB.execute(BCMConstant.DBROUTE, sb.toString());
        // Clears both entity caches, so the raw SQL change is seen by later loads of the header
        // and the entry data.
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        // Scenario, year and period here come from the operation context, not from the
        // record-derived fields above.
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", actx.getScenarioId());
        param.put("year", actx.getFyId());
        param.put("period", actx.getPeriodId());
        return param;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return opType;
    }

    @Override
    public long getYear() {
        return year;
    }

    @Override
    public long getPeriod() {
        return period;
    }

    public long getScene() {
        return scene;
    }
}
