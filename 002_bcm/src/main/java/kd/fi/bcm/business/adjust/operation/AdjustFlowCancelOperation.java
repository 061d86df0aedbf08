/*
 * Cancels an adjustment's flow step: cancel submit returns it to saved, cancel ratify returns it
 * to committed, and back (打回) marks it returned. The back path also checks the share records the
 * selected adjustments point to. The share validator's beforeValidate builds a map from share
 * record id to source adjustment, drops the entries that fail, and stores the rest in the context
 * under SHARE_RECORDS_CACHE. afterExcute later reads that map and passes it to the share handler.
 * The other two cancel types reuse the parent's batch status update.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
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
 * 
* @description: 调整流程：取消流程操作(取消提交、取消批准、打回)
 */
public class AdjustFlowCancelOperation extends AdjustFlowOperation {

	/**
	 * Context key that carries the share-record map from the share validator's beforeValidate to
	 * afterExcute; both sides must use the same key.
	 */
	private static final String SHARE_RECORDS_CACHE = "shareRecords";

	public AdjustFlowCancelOperation(
			AdjustOperationContext ctx, List<Long> pkids,
			AdjustOperTypeEnum opType) {
		super(ctx, pkids, opType);
	}

	@Override
	protected void beforeExcute() {
		// Maps each cancel type to the status it rolls back to. For example, CANCELRATIFYOPERATION
		// turns a ratified adjustment back to COMMIT. Any other type is rejected, so this class
		// cannot be run for submit, ratify or audit.
		switch(getOperationType()) {
		case CANCELCOMITOPERATION:
			tarStatus = RptAdjustStatusEnum.SAVE;
			break;
		case CANCELRATIFYOPERATION:
			tarStatus = RptAdjustStatusEnum.COMMIT;
			break;
		case BACKOPERATION:
			tarStatus = RptAdjustStatusEnum.BACK;
			break;
		default:
			throw new KDBizException("only support cancel operation");
		}
	}

	@Override
	protected boolean isSysToMDD() {
		// Only the back operation takes the system-entry path. Because this overrides the parent,
		// the parent's onPrepareQueryParam also loads the extra fields for back.
		return AdjustOperTypeEnum.BACKOPERATION == getOperationType();
	}
	
	@Override
	protected void onAddValidators(AdjustValidatorExecute e) {
		// The parent's onAddValidators is not called here, so the operation key is set directly.
		e.setOperationKey(getOperationType().getOperation());
		e.addValidator(new AdjustSceneVersionValidator());
		e.addValidator(new AdjustFlowStatusValidator());
		e.addValidator(new AdjustCheckRelativeDataValidator());
		e.addValidator(new AdjustCheckPermValidator());
		e.addValidator(new AdjustCheckArchiveStatusValidator());
		e.addValidator(new AdjustCheckOperPersonValidator(getOperationType()));
		// 打回操作，是否挿入系统分录到明细 & 归档状态
		if (isSysToMDD()) {
			e.addValidator(new AdjustCheckDataSysToMDDValidator());
			// Anonymous validator whose per-record check does nothing. All its work is in
			// beforeValidate, which checks the linked share records.
			e.addValidator(new AbstractValidator() {
				@Override
				protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
				}
				
				@Override
				protected void beforeValidate() {
					// Only selected adjustments with entrysource 0 or 2 are inspected. The same
					// filter appears in batchUpdateSrcAdjustStatus.
					DynamicObject[] query = BusinessDataServiceHelper.load("bcm_rptadjust", "allshareorg, process, shareentry.shareadjust,model,number,id",
							new QFilter("id", "in", AdjustFlowCancelOperation.this.getPkids()).and("entrysource", "in", new String[] {"0", "2"}).toArray());
					// key: share record id; value: src bo record
					if (query.length > 0) {
						// If two source adjustments list the same share record, the later one in
						// the query result overwrites the earlier in this map.
						Map<Long, DynamicObject> share2SrcMap = Maps.newHashMap();
						for (DynamicObject q: query) {
							DynamicObjectCollection shareEntry = q.getDynamicObjectCollection("shareentry");
							shareEntry.forEach(v -> {
								DynamicObject shareAdjust = v.getDynamicObject("shareadjust");
								if (shareAdjust != null) {
									share2SrcMap.put(shareAdjust.getLong("id"), q);
								}
							});
						}
						// Runs archive-status and system-to-detail checks on the share records
						// themselves, collecting the results in a fresh OperationResult.
						OperationResult tempResult = AdjustmentServiceHelper.checkAdjustByValidator(getModelId(), new ArrayList<>(share2SrcMap.keySet()), e -> {
							e.setValidateResult(new OperationResult());
							e.addValidator(new AdjustCheckArchiveStatusValidator());
							e.addValidator(new AdjustCheckDataSysToMDDValidator());
						});
						tempResult.getAllErrorInfo().stream().forEach(e -> {
							// Removing each failing share record keeps it out of the stored map,
							// and the error is charged to its source adjustment. For example, with
							// {11→A, 12→A}, a failure on 12 leaves {11→A}, and A gets the message
							// 共享分录 followed by the check's message.
							DynamicObject dy = share2SrcMap.remove(e.getPkValue());
							addErrorMessage(dy, String.format(
									ResManager.loadKDString("共享分录%s", "AdjustFlowCancelOperation_1", "fi-bcm-business", new Object[0]),
									e.getMessage()));
						});
						// Stored only when the query found rows. With no matching adjustments,
						// nothing is put under this key.
						getCtx().addUserObject(SHARE_RECORDS_CACHE, share2SrcMap);
					}
				}
				
				@Override
				protected String getValidatorKey() {
					return "AdjustFlowCancelOpartion.ShareValidtor";
				}
			});
		}
	}

	@Override
	protected void afterExcute() {
		if(getOperationResult().getSuccessPkIds().size() > 0) {
			if (isSysToMDD()) {
				// Reads the share map under SHARE_RECORDS_CACHE, as left by the share validator.
				Map<Long, DynamicObject> share2SrcMap = (Map<Long, DynamicObject>) actx.getProperty(SHARE_RECORDS_CACHE);
				CslSchemeAdjustShareHelper.handleShareEntry(getModelId(), getScene(), getYear(), getPeriod(), share2SrcMap);
				List<Long> pks = getOperationResult().getSuccessPkIds().parallelStream().map(LongUtil::toLong).collect(
						Collectors.toList());
				// Passes false here, whereas the parent's audit path passes true. The back path
				// never calls batchUpdateAdjustStatus.
				AdjustCheckServiceHelper.doSysToMdd(getModelId(), getScene(), getYear(), getPeriod(), pks, false,
						getRecordLog());
				
				LinkageMappingServiceHelper.backLinkLinkageAdjust(getModelId(), getScene(), getYear(), getPeriod(), pks);
				batchUpdateSrcAdjustStatus();
			} else {
				batchUpdateAdjustStatus(getOperationResult().getSuccessPkIds());
			}
		}
		writeOperationLog(getOperationResult(), getModelId(), getPkids(), tarStatus.text());
	}

	/**
	 * After a successful back, blanks fallshareorg with a single space on the source adjustments.
	 * The entrysource restriction is the same as the share validator's query.
	 */
	private void batchUpdateSrcAdjustStatus() {
		if (getOperationResult().getSuccessPkIds().isEmpty()) { return; }
		String[] succids = getOperationResult().getSuccessPkIds().stream().map(Object::toString).distinct()
				.toArray(String[]::new);
		DB.execute(BCMConstant.DBROUTE, new StringBuilder().append("update t_bcm_rptadjust set fallshareorg = ' ' ")
						.append(" where fid in (").append(String.join(",", succids)).append(")")
						.append(" and fentrysource in ('0','2')")
				.toString());
		// Drops cached bcm_rptadjust entities so later loads see the SQL change.
		SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
	}

}
