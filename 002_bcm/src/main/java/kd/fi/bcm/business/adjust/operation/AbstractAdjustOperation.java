/*
 * Runs a batch operation over adjustment records as a template method: subclasses supply
 * validators, query fields and per-record processing, and this class drives them. excute prepares
 * the query, then processes records group by group, each group in its own transaction, validating
 * it and then handing each header with its entry rows to dealAdjustDatas. Results flow into one
 * OperationResult and an AdjRecordLog. A failing record only marks itself as failed, while a
 * failing group rolls back and undoes the success marks of its records. An optional mutex
 * validator is added, and its locks are released after every group.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.model.IOriginalSign;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustMutexLockedCheckValidator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

public abstract class AbstractAdjustOperation implements IOriginalSign {
	private AdjustOperQueryParam queryParam=new AdjustOperQueryParam(true, 0);
	
	private String originalSign;
	private final Long modelId;
	private final String modelNum;
	private List<Long> pkids;
	protected AdjustOperationContext actx;// 操作参数上下文
	protected WatchLogger log = BcmLogFactory.getWatchLogInstance(true, getClass());
	protected AdjRecordLog recordLog = new AdjRecordLog();
	private OperationResult op = new OperationResult();
	/**
	 * Validates each group as a pair of header rows and a map from header id to its entry rows,
	 * writing into the same OperationResult as op.
	 */
	private final AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute;
	// 默认不开启互斥锁
	private boolean isOpenMutex = false;

	/**
	 * pkids must be non-null because initializeOperationResult reads its size; the validator is
	 * built on the context, and the result is bound last because it needs the validator.
	 */
	protected AbstractAdjustOperation(Long modelId, List<Long> pkids) {
		this.pkids = pkids;
		this.modelId = modelId;
		this.modelNum = MemberReader.findModelNumberById(modelId);
		this.actx = new AdjustOperationContext(modelId);
		this.validatorExecute = new AdjustValidatorExecute<>(actx);
		initializeOperationResult();
	}

	/**
	 * Starts a fresh result whose bill count is the number of requested ids and points the
	 * validator at it, so validation and operation errors land in one result.
	 */
	protected final void initializeOperationResult() {
		op = new OperationResult();
		op.setBillCount(pkids.size());
		validatorExecute.setValidateResult(op);
	}

	// 按分组处理主表集合和子表集合，每组一个事务
	public void excute() {
		// Added only when setOpenMutex(true) was called before excute.
		if (openMutex()) {
			validatorExecute.addValidator(new AdjustMutexLockedCheckValidator());
		}
		actx.setOperTypeEnum(getOperationType());
		onAddValidators(validatorExecute);
		beforeExcute();
		// Holds the success count as it stood at the start of each group, so a group failure can
		// restore it.
		AtomicInteger lastSuccessCount = new AtomicInteger();
		
		// getModelId throws when the model is null or 0, so an operation without a model stops
		// here before any query runs.
		getQueryParam().setModelId(getModelId());
		//准备查询参数
		onPrepareQueryParam(getQueryParam());
		afterPrepareQueryParam(getQueryParam());
		
		AdjustOperationThreadHelper.groupAdjustList(pkids, getQueryParam(), (adjustDys, adjustDatas) -> {
			lastSuccessCount.set(getRecordLog().getSuccessConut().get());
			// The ids are captured before processing because removeIf below empties adjustDys;
			// they are needed to undo success marks if the group fails.
			Set<String> ajustIdset = adjustDys.parallelStream().map(p -> p.getString("id")).collect(Collectors.toSet());
			try (TXHandle tx = TX.required()) {
				try {
					beforeValidatorData(adjustDys, adjustDatas);
					validatorExecute.excute(Pair.onePair(adjustDys, adjustDatas));
					// Every header is removed whether it succeeds or fails, since the predicate
					// always returns true, and its entries are taken out of the map. A header with
					// no entries, or one whose processing throws, is recorded as an error without
					// stopping the rest of the group.
					adjustDys.removeIf(elim -> {
						long id = elim.getLong("id");
						String number = elim.getString("number");
						List<DynamicObject> entries = adjustDatas.remove(id);
						try {
							if (entries != null && !entries.isEmpty()) {
								dealAdjustDatas(elim, entries);
								// Subclasses that return true get afterExcute after each header,
								// in addition to the call after the whole group.
								if (needBatchExcute())
									afterExcute();
							} else {
								addErrorOper(number, id,
										ResManager.loadKDString("不存在明细分录，不能进行操作。", "AbstractAdjustOperation_0", "fi-bcm-business", new Object[0]));
							}
						} catch (Throwable t) {
							addErrorOper(number, id, AdjustmentServiceHelper.toString_Adj(t));
						}
						return true;
					});
					afterExcute();
				} catch (Throwable e) {
					// Rolls back the whole group, then restores the success count, drops the
					// group's ids from the success list, and marks the result failed only if no id
					// succeeded at all.
					tx.markRollback();
					String errorMsg = AdjustmentServiceHelper.toString_Adj(e);
					// 分组异常，回退所有操作记录
					getRecordLog().setSuccessConut(lastSuccessCount.get());
					getRecordLog().addErrorMsg(errorMsg);
					getOperationResult().setMessage(errorMsg);
					ajustIdset.stream().forEach(e2 -> getOperationResult().getSuccessPkIds().remove(LongUtil.toLong(e2)));
					if (getOperationResult().getSuccessPkIds().isEmpty()) {
						getOperationResult().setSuccess(false);
					}
					getOperationResult().setShowMessage(true);
					log.error(e);
				} finally {
					// Runs after every group, so locks held for one group are released before the
					// next one starts.
					releaseMutex();
				}
			}
		});
	}

	public AdjustOperQueryParam getQueryParam() {
		return queryParam;
	}

	protected void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {

	}

	/**
	 * 准备查询参数
	 */
	protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
		
	}
	
	/**补充处理所必需的主表和分录字段*/
	private void afterPrepareQueryParam(AdjustOperQueryParam queryParam) {
		// The required fields are added only when some fields were already requested; otherwise
		// the param is left as it is.
		if(queryParam.hasAdjustField()) {
			queryParam.addAdjustField("id");
			queryParam.addAdjustField("number");
			queryParam.addAdjustField("scenario.id");
			queryParam.addAdjustField("year.id");
			queryParam.addAdjustField("period.id");
		}
		
		if(queryParam.hasEntryField()) {
			queryParam.addEntryField("id");
			queryParam.addEntryField("adjust.id");
		}
		
	}

	protected boolean needBatchExcute() {
		return false;
	}

	protected void onAddValidators(AdjustValidatorExecute e) {
		
	}

	protected void releaseMutex() {
		// Releases the lock keys stored under successMutex in the context, as strings, then
		// removes the key so the next group does not release them again.
		if (openMutex() && actx.getUserObject().containsKey("successMutex")) {
			AdjustmentServiceHelper.batchRelease(actx.getUserObject("successMutex").parallelStream().map(Object::toString).collect(Collectors.toList()));
			actx.getUserObject().removeAll("successMutex");
		}
	}

	protected abstract void beforeExcute();

	protected abstract void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> entries);

	protected abstract void afterExcute();

	protected abstract Map<String, Object> createRecordParam();

	protected abstract AdjustOperTypeEnum getOperationType();

	public void asynexcute() {
		// Runs excute in a worker through the thread helper; the count it reports is the number of
		// requested ids.
		AdjustOperationThreadHelper.excuteInThread(getOperationType(), createRecordParam(), new OperationRunable() {
			@Override
			public int getCount() {
				return getPkids().size();
			}

			@Override
			public void run(Map<String, Object> params, AdjRecordLog log) {
				// Switches this operation and its validator to the log supplied by the helper
				// before running, so every message goes there.
				recordLog = log;
				validatorExecute.setAdjLog(log);
				excute();
			}
		});
	}

	protected void addErrorOper(String number, Long id, String msg) {
		// Prefixes the record number, so record N1 yields "N1 : message"; the id is dropped from
		// the success ids and the message also goes to the record log.
		msg = String.format("%s : %s", number, msg);
		getOperationResult().getSuccessPkIds().remove(id);
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setMessage(msg);
		if (getOperationType() != null)
			operateErrorInfo.setTitle(getOperationType().getName());
		operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
		getOperationResult().addErrorInfo(operateErrorInfo);
		getRecordLog().addErrorMsg(msg);
	}

	protected void addWarnOper(String number, Long id, String msg) {
		// Unlike addErrorOper, this leaves the id among the success ids and only adds a warning
		// entry.
		msg = String.format("%s : %s", number, msg);
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setMessage(msg);
		if (getOperationType() != null)
			operateErrorInfo.setTitle(getOperationType().getName());
		operateErrorInfo.setErrorLevel(ErrorLevel.Warning.name());
		getOperationResult().addErrorInfo(operateErrorInfo);
		getRecordLog().addWarningMsg(msg);
	}

	protected void addSuccessOper(Long id) {
		// The id is added only once, but the success count grows on every call.
		if (!getOperationResult().getSuccessPkIds().contains(id)) {
			getOperationResult().getSuccessPkIds().add(id);
		}
		getRecordLog().addSuccessCount();
	}

	protected AdjRecordLog getRecordLog() {
		return recordLog;
	}

	protected Long getModelId() {
		// Both null and 0 count as missing and raise a business exception.
		if (modelId == null || modelId == 0) {
			throw new KDBizException(ResManager.loadKDString("体系不能为空。", "AbstractAdjustOperation_1", "fi-bcm-business", new Object[0]));
		}
		return modelId;
	}

	protected String getModelNum() {
		return modelNum;
	}

	protected List<Long> getPkids() {
		return pkids;
	}

	protected void setPkids(List<Long> pkids) {
		this.pkids = pkids;
	}

	public OperationResult getOperationResult() {
		return op;
	}

	/**
	 * Replaces the result with a new one that starts as successful, with its bill count taken from
	 * the current pkids.
	 */
	protected void clearOperationRseult() {
		setOp(new OperationResult());
		op.setBillCount(pkids.size());
		op.setSuccess(true);
	}

	protected void setOp(OperationResult op) {
		this.op = op;
	}

	private boolean openMutex() {
		return isOpenMutex;
	}

	public void setOpenMutex(boolean openMutex) {
		this.isOpenMutex = openMutex;
	}

	protected AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> getValidatorExecute() {
		return validatorExecute;
	}

	public void setActx(AdjustOperationContext actx) {
		this.actx = actx;
		// Keeps the validator on the same context as the operation.
		if (this.validatorExecute != null)
			this.validatorExecute.setCtx(actx);
	}

	@Override
	public String getOriginalSign() {
		return originalSign;
	}

	@Override
	public void setOriginalSign(String originalSign) {
		this.originalSign = originalSign;
	}

	public AdjRecordLog getAdjLog() {
		return recordLog;
	}

	public void setRecordLog(AdjRecordLog recordLog) {
		this.recordLog = recordLog;
	}
	
}
