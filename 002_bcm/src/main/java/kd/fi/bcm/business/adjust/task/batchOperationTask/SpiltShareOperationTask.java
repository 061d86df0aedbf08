/*
 * Splits audited source adjustment headers into new share headers under the common parent nodes
 * found within a user-selected merge organization. beforeDispose resolves that merge node and
 * builds orgScope: its effective children plus the node itself. The validators and the deletion of
 * old share relations both read orgScope. dispose groups each source's entries by common parent
 * and builds a share per group, then keeps only the shares that pass the target validators. It
 * saves them and their relations in one transaction and locks the new headers. It then runs the
 * sys-to-MDD step in a second transaction, and the locks are held until that step ends.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.shareOper.AdjustCommonShareTarCheckValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 拆分共享
 */
public class SpiltShareOperationTask extends AbstractShareEntryTask {

	/**
	 * Held across both transactions in dispose: keys for the new share headers are added and
	 * requested in the first, and released in the second's finally or when the first fails.
	 */
	private final AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.CommonLocker);

	/**
	 * Non-leaf entity node taken from the "mergeorg" user parameter; only entries grouped under it
	 * are split.
	 */
	private IDNumberTreeNode mergeOrgNode;

	/**
	 * Effective children of the merge node plus the merge node itself, appended last.
	 */
	private List<IDNumberTreeNode> orgScope;

	@Override
	protected void beforeDispose() {
		super.beforeDispose();
		// The ID comes from the user-defined parameter, so a missing or unknown ID yields the
		// NotFoundTreeNode sentinel rather than null.
		mergeOrgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity",
				(Long) getUserDefineParam("mergeorg"));

		// A leaf node has no children to split into, so it is rejected the same way as a missing
		// node.
		if (mergeOrgNode == IDNumberTreeNode.NotFoundTreeNode || mergeOrgNode.isLeaf()) {
			throw new KDBizException(ResManager.loadKDString("选中节点不存在或者非合并节点。", "SpiltShareOperationTask_1",
					"fi-bcm-business", new Object[0]));
		}

		this.orgScope = new ArrayList<IDNumberTreeNode>(this.mergeOrgNode.getAllChildren(1));

		// Only children valid in the merge structure for the context's scenario, year and period
		// survive the removeIf below.
		Map<Long, String> effectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(
				this._ctx().getModelId(), this._ctx().getScenarioId(), this._ctx().getFyId(), this._ctx().getPeriodId()),
				this.orgScope.stream().map(p -> p.getId()).collect(Collectors.toList()));

		this.orgScope.removeIf(p -> !effectiveOrg.containsKey(p.getId()));

		// The merge node is added after the filter, so the effectiveness check can never remove
		// it.
		this.orgScope.add(this.mergeOrgNode);
	}

	@Override
	protected void onAddValidators(AdjustValidatorExecute e) {
		super.onAddValidators(e);
		e.addValidator(new AdjustCheckDataNotNullValidator());
		e.addValidator(new AdjustCheckDimMemValidator());
		// Write permission for the scope orgs is checked per org in the anonymous validator below.
		e.addValidator(new AdjustCheckPermValidator().setSkipOrg());
		e.addValidator(new AdjustCheckDimMemValidator());
		e.addValidator(new AbstractValidator() {
			// Maps org number to the first blocking message for that org; filled once in
			// beforeValidate and read for every source header.
			private Map<String, String> orgCheckMsgMap = new HashMap<>();

			@Override
			protected void beforeValidate() {
				super.beforeValidate();
				// When this is true, writePermSet is left empty and the per-org write-permission
				// check is skipped.
				boolean modelManage = MemberPermHelper.getLimitedModelListByUser()
						.contains(SpiltShareOperationTask.this._ctx().getModelId());

				List<Long> orgList = SpiltShareOperationTask.this.orgScope.stream().map(p -> p.getId())
						.collect(Collectors.toList());
				Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(this.getModelId(), orgList, this.getScene(),
						this.getYear(), this.getPeriod());

				// Only with period control (CM012) on are the orgs' periods checked.
				Set<String> periodStatusOpenOrgNum = ConfigServiceHelper
						.getBoolParam(SpiltShareOperationTask.this._ctx().getModelId(), "CM012")
								? PeriodSettingHelper.batchSelectPeriodStatusOpen(this.getModelId(),
										SpiltShareOperationTask.this.orgScope.stream().map(p -> p.getNumber())
												.collect(Collectors.toSet()),
										this.getScene(), this.getYear(), this.getPeriod(), "entrystatus")
								: null;

				// The empty set is never consulted, because the permission check is guarded by
				// !modelManage.
				Set<Long> writePermSet = modelManage ? Collections.emptySet()
						: PermissionServiceImpl.getInstance(this.getModelId())
								.matchWritePermMembers(
										SpiltShareOperationTask.this._ctx().getSctx().getDimensionByNumber("Entity")
												.getId(),
										"bcm_entitymembertree", orgList);

				// Checks run in the order archived, submitted, period closed, no write permission.
				// The continue statements give each org at most one message, the first that
				// applies.
				for (IDNumberTreeNode orgNode : SpiltShareOperationTask.this.orgScope) {
					McStatus mcstatus = mcStatusMap.get(orgNode.getId());

					// An org with no intelligent-merge status skips straight to the period check.
					if (mcstatus != null) { // 处理智能合并最新状态
						if (mcstatus.getArchive().isArchive()) {
							orgCheckMsgMap.put(orgNode.getNumber(),
									String.format(
											ResManager.loadKDString("组织在智能合并中已归档。", "SpiltShareOperationTask_2",
													"fi-bcm-business", new Object[0]),
											orgNode.getNumber()));
							continue;
						}

						if (mcstatus.getFlow().isSubmit()) {
							orgCheckMsgMap.put(orgNode.getNumber(), String.format(
									ResManager.loadKDString(
											"%s在智能合并中对应的状态不是处理中，无法进行审核以及审核后的打回操作。",
											"SpiltShareOperationTask_3", "fi-bcm-business", new Object[0]),
									orgNode.getNumber()));
							continue;
						}
					}

					// 验证组织录入期间状态
					if (periodStatusOpenOrgNum != null && !periodStatusOpenOrgNum.contains(orgNode.getNumber())) {
						// periodStatusOpenOrgNum is null when CM012 is off, so this branch only
						// fires under period control.
						orgCheckMsgMap.put(orgNode.getNumber(),
								String.format(ResManager.loadKDString("当前%s组织调整分录期间已关闭或未开启，无法进行操作。",
										"SpiltShareOperationTask_4", "fi-bcm-business", new Object[0]),
										orgNode.getNumber()));
						continue;
					}

					// 验证组织录入权限
					if (!modelManage && !writePermSet.contains(orgNode.getId())) {
						orgCheckMsgMap.put(orgNode.getNumber(), String.format(
								ResManager.loadKDString("当前%s组织无写入权限，无法进行操作。",
										"SpiltShareOperationTask_5", "fi-bcm-business", new Object[0]),
								orgNode.getNumber()));
						continue;
					}
				}

			}

			@Override
			protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustData) {

				String process = adjust.getString("process");
				// The checks are ordered, and the first failure records one message and returns. A
				// linkage entry is rejected even if it is also audited.
				if (ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype")) {
					addErrorMessage(adjust, ResManager.loadKDString("分录为联动分录，操作失败。",
							"AdjustCreateLinkageOperation_2", "fi-bcm-business", new Object[0]));
					return;
				}

				if (!OrgRelaProcessMembPool.isRelaProcess(process)) {
					addErrorMessage(adjust, ResManager.loadKDString("单体过程分录不支持执行拆分共享操作。",
							"SpiltShareOperationTask_6", "fi-bcm-business", new Object[0]));
					return;
				}

				if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
					addErrorMessage(adjust, ResManager.loadKDString("只允许共享审核状态的调整抵销。",
							"SpiltShareOperationTask_7", "fi-bcm-business", new Object[0]));
					return;
				}

				if (ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource"))
						|| ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"))) {
					addErrorMessage(adjust, ResManager.loadKDString("只允许源调整抵销进行共享操作。",
							"SpiltShareOperationTask_8", "fi-bcm-business", new Object[0]));
					return;
				}

				final long srcId = adjust.getLong("id");
				// anyMatch is used only to stop at the first blocked org and its result is
				// ignored. For example, an org with an old share ID of 123 and an "archived"
				// message adds that message and stops. An org that has a message but an old share
				// ID that is null or 0 adds nothing.
				SpiltShareOperationTask.this.orgScope.stream().anyMatch(orgNode -> {
					Long oldShareId = searchOldRelationId(srcId, orgNode.getNumber());

					String msg = orgCheckMsgMap.get(orgNode.getNumber());

					// 该源是否存在该组织共享的目标抵销。
					if (oldShareId != null && oldShareId.longValue() != 0L && StringUtils.isNotEmpty(msg)) {
						addErrorMessage(adjust, msg);
						return true;
					}
					return false;
				});

			}

		});
	}

	@Override
	protected void onTarAddValidators(AdjustValidatorExecute e) {
		e.addValidator(new AdjustCheckArchiveStatusValidator());
		e.addValidator(new AdjustSceneVersionValidator());
		e.addValidator(new AdjustCheckDataSysToMDDValidator());
		e.addValidator(new AdjustCommonShareTarCheckValidator());
	}

	@Override
	protected void dispose(List<DynamicObject> adjustDys, final Map<Long, List<DynamicObject>> adjustDataMap) {
		// Every map except oldAdjustHeaderMap is keyed by the new share header's ID; share2SrcMap
		// links each share back to its source.
		Map<Long, DynamicObject> oldAdjustHeaderMap = new HashMap<>();
		Map<Long, DynamicObject> newShareAdjustMap = new HashMap<>();
		Map<Long, List<DynamicObject>> newShareEntryMap = new HashMap<>();
		// 新共享抵销和源抵销的关系
		Map<Long, Long> share2SrcMap = new HashMap<>();
		for (DynamicObject adjust : adjustDys) {
			try {
				long adjustId = adjust.getLong("id");
				List<DynamicObject> entryList = adjustDataMap.get(adjustId);
				// A source with no entries is skipped and never recorded in oldAdjustHeaderMap.
				if (CollectionUtil.isEmpty(entryList)) {
					continue;
				}

				// The source's entries are grouped by the common parent node each group resolves
				// to under the merge node.
				Map<IDNumberTreeNode, List<DynamicObject>> p2EntriesMap = SpiltShareOperationTask.this
						.resolveCommonParentNode(adjust, entryList, mergeOrgNode);

				IDNumberTreeNode sourceMergeEntity = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity",
						DynUtils.getBaseId(adjust, "entity"));
				p2EntriesMap.forEach((cpNode, entrys) -> {

					// 共同节点与源调整抵销的合并组织相同则提示并跳过
					if (StringUtil.equals(cpNode.getNumber(), sourceMergeEntity.getNumber())) {
						addWarnOper(String.format(ResManager.loadKDString("%1$s : 分组%2$s拆分共享后的合并组织和源合并组织相同，该分组数据不可拆分共享。",
								"SpiltShareOperationTask_10", "fi-bcm-business", new Object[0]),
								adjust.getString("number"), entrys.get(0).getString("groupnum")));
						return;
					}

					Pair<DynamicObject, List<DynamicObject>> newSharePair = SpiltShareOperationTask.this
							.shareEntry(adjust, entrys, cpNode);
					// A null pair means no share was built for this group.
					if (newSharePair != null) {
						long newAdjustId = newSharePair.p1.getLong("id");
						newShareAdjustMap.put(newAdjustId, newSharePair.p1);
						newShareEntryMap.put(newAdjustId, newSharePair.p2);
						share2SrcMap.put(newAdjustId, adjustId);
					}
				});

				// The source is recorded only after all its groups were processed without an
				// exception.
				oldAdjustHeaderMap.put(adjustId, adjust);
			} catch (Throwable t) {
				// Any shares already built for the failed source are dropped from all three maps,
				// so a partly split source is never saved.
				final long failedId = adjust.getLong("id");
				share2SrcMap.entrySet().removeIf(en -> {
					if (en.getValue().longValue() == failedId) {
						newShareAdjustMap.remove(en.getKey());
						newShareEntryMap.remove(en.getKey());
						return true;
					}
					return false;
				});
				addErrorOper(adjust.getString("number") + " : " + AdjustmentServiceHelper.toString_Adj(t));
			}
		}

		List<DynamicObject> newShareHeaderList = new ArrayList<>();
		List<DynamicObject> newShareEntryList = new ArrayList<>();
		// The target validators run over all new shares; only the IDs in getSuccessPkIds go on to
		// be saved.
		OperationResult op = this.getTarValidator()
				.excute(Pair.onePair(new ArrayList<>(newShareAdjustMap.values()), newShareEntryMap));
		Set<Long> srcPkIds = new HashSet<>();
		// srcPkIds deduplicates sources for the success count. A source split into two passing
		// shares adds one ID and counts once.
		op.getSuccessPkIds().forEach(pkId -> {
			DynamicObject oldAjustHeader = oldAdjustHeaderMap.get(share2SrcMap.get(pkId));
			DynamicObject newShareHeader = newShareAdjustMap.get(pkId);
			List<DynamicObject> newShareEntrys = newShareEntryMap.get(pkId);
			AdjustConvertUtil.setAdjustDataShowSeq(newShareEntrys, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
			prepareInsertShareRelation(oldAjustHeader, newShareHeader);

			newShareHeaderList.add(newShareHeader);
			newShareEntryList.addAll(newShareEntrys);

			if (srcPkIds.add(oldAjustHeader.getLong("id"))) {
				addSuccessCount();
			}
		});

		// Numbers are assigned only to headers that passed validation, just before saving.
		AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", newShareHeaderList);

		// 保存
		PlatUtil.executeWithTX(tx -> {
			try {
				// 删除旧的共享关系
				batchDeleteOldShareRelation(srcPkIds, orgScope);

				SaveServiceHelper.save(newShareHeaderList.toArray(new DynamicObject[0]));

				SaveServiceHelper.save(newShareEntryList.toArray(new DynamicObject[0]));

				batchUpdateNewShareRelation();

				newShareHeaderList.forEach(head -> {
					this.locker.addPreparedLockKey(head.getString("id"), ResManager.loadKDString("共享预入库中，请勿操作。",
							"SpiltShareOperationTask_9", "fi-bcm-business", new Object[0]));
				});
				// The locks are requested inside the first transaction and stay held after it
				// commits, so the new shares are guarded until the second transaction finishes.
				this.locker.batchRequest();
			} catch (Throwable t) {
				this.locker.batchRelease();
				throw t;
			}

		});

		// The sys-to-MDD step runs in its own transaction, so its failure does not undo the saved
		// shares.
		try {
			PlatUtil.executeWithTX(tx -> {
				AdjustCheckServiceHelper.doSysToMddSameProcess(_ctx().getModelId(), _ctx().getScenarioId(),
						_ctx().getFyId(), _ctx().getPeriodId(),
						newShareHeaderList.stream().map(p -> p.getLong("id")).collect(Collectors.toList()), true);
			});

		} finally {
			// Released whether or not the sys-to-MDD step succeeds. Afterwards, every input
			// header, including failed ones, is passed to the background share-org update.
			this.locker.batchRelease();
		}

		// 更新共享组织
		ThreadPoolService.runInThread(() -> updateAllShareOrg(adjustDys));
	}

}
