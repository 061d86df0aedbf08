/*
 * Regenerates linkage data for a set of adjustment entries in one scenario, year and period.
 * Validators block entries whose link-create type is COMMONADJUST, entries that are themselves
 * linkage entries, and entries not in back, save or temp-save status. The checks for empty data
 * and for dimension members only warn. Each entry that passes is marked successful in
 * dealAdjustDatas, and afterExcute passes all successful ids in one batch to
 * LinkageMappingService. Errors from the rebuild become warnings rather than failures.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustMutexLockedCheckValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class AdjustCreateLinkageOperation  extends AbstractAdjustOperation {
    //重建联动数据时是否保留已修改的数据
    private boolean isKeepModified = Boolean.TRUE;
    protected long year;
    protected long period;
    protected long scene;
    /**
     * The statuses allowed for rebuilding: BACK, SAVE and TEMPSAVE.
     */
    private final List<String> availableStatus = Arrays.asList(RptAdjustStatusEnum.BACK.status(), RptAdjustStatusEnum.SAVE.status(), RptAdjustStatusEnum.TEMPSAVE.status());



    public AdjustCreateLinkageOperation(Long modelId, long scene, long year, long period, List<Long> pkids, boolean isKeepModified) {
        super(modelId, pkids);
        this.year = year;
        this.period = period;
        this.scene = scene;
        this.isKeepModified = isKeepModified;
    }

    /**
     * Besides the base validators, this adds mutex-lock, scene-version and permission checks as
     * errors, plus two warning-only checks.
     */
    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustMutexLockedCheckValidator());
        e.addValidator(new AdjustSceneVersionValidator());
        e.addValidator(new AdjustCheckPermValidator());
        e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
        e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());

        e.addValidator(new AbstractValidator() {
            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                if (AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(adjust.getString("linkcreatetype"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("联动生成方式为不生成联动分录的分录不允许生成联动数据。",
                            "AdjustCreateLinkageOperation_0", "fi-bcm-business", new Object[0]));
                    return;
                }
                if (ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype")){
                    addErrorMessage(adjust, ResManager.loadKDString("分录为联动分录，操作失败。",
                            "AdjustCreateLinkageOperation_2", "fi-bcm-business", new Object[0]));
                    return;
                }
                if (!availableStatus.contains(adjust.getString("status"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("只有打回，暂存和保存状态的分录才能生成联动分录。",
                            "AdjustCreateLinkageOperation_1", "fi-bcm-business", new Object[0]));
                }
            }

            @Override
            protected String getValidatorKey() {
                return "AdjustCreateLinkageValidator";
            }
        });
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION;
    }

    @Override
    protected void beforeExcute() {

    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        // No per-entry work is done; every validated entry is collected as successful for the
        // batch rebuild.
        addSuccessOper(adjustDy.getLong("id"));
    }

    @Override
    protected void afterExcute() {
        List<Long> pks = getOperationResult().getSuccessPkIds().parallelStream().map(LongUtil::toLong).collect(Collectors.toList());
        // With no successful entries the linkage service is never created.
        if(!pks.isEmpty()) {
            LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), year, scene, period, pks, isKeepModified);
            LinkageDataCollector dataCollector = linkageMappingService.rebuildLinkage();
            // Each rebuild error is attached as a warning to its pk, so the entry stays successful
            // in the operation result.
            dataCollector.getOperationResult().getAllErrorInfo()
                    .forEach(p -> addWarnOper("", (Long)p.getPkValue(), p.getMessage()));
        }
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>(16);
        param.put("model", getModelId());
        param.put("scenario", scene);
        param.put("year", year);
        param.put("period", period);

        return param;
    }
}
