/*
 * Shares audited source adjustments of relation processes onto the merge node named by the
 * "tarorg" parameter. beforeDispose resolves that node into targetNode, which both the inline
 * source validator and dispose read, so it must run first. dispose builds one copy for each source
 * whose row organisations all sit under the node, runs the target validators on the copies and
 * numbers those that pass. In one transaction it then drops the sources' old share relations
 * there, saves the copies and locks them. A second transaction runs the sync step, the locks are
 * released, the numbers are recorded, and share organisations are refreshed on another thread.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.invest.InvestServiceHelper;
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

/**
 * 共享分录到合并节点: shares each audited source adjustment of a relation process whole onto the
 * merge node given as "tarorg", whose effective members must hold all the source's row
 * organisations; an earlier share of the source on that node is replaced.
 */
public class NodeShareOperationTask extends AbstractShareEntryTask {

    /**
     * Lock keys are the ids of the new share headers. They are taken in the first transaction and
     * held until the second transaction has finished, whether it succeeds or fails.
     */
    private final AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.CommonLocker);

    /** the numbers of the share adjustments this run saved */
    private final List<String> newShareNumbers = Collections.synchronizedList(new ArrayList<>(16));

    /**
     * Null until beforeDispose. From then on it holds a non-leaf node, because a leaf or missing
     * node stops the run.
     */
    private IDNumberTreeNode targetNode;

    @Override
    protected void beforeDispose() {
        super.beforeDispose();
        targetNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity", (Long) getUserDefineParam("tarorg"));
        // A leaf has no members below it, so it cannot serve as a merge node. Both cases stop the
        // operation with a business exception.
        if (targetNode == IDNumberTreeNode.NotFoundTreeNode || targetNode.isLeaf()) {
            throw new KDBizException(ResManager.loadKDString("目标节点不存在或者非合并节点。", "NodeShareOperationTask_1",
                    "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustCheckDimMemValidator());
        e.addValidator(new AdjustCheckPermValidator().setSkipOrg());
        e.addValidator(new AbstractValidator() {
            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustData) {
                // The checks form an else-if chain, so this validator gives each adjustment at
                // most one message, the first that applies. An error here removes the adjustment
                // from the success ids, so later validators no longer see it.
                if (ElimRptAdjSourceTypeEnum.LINK.getValue() == adjust.getInt("sourcetype")) {
                    addErrorMessage(adjust, ResManager.loadKDString("分录为联动分录，操作失败。", "NodeShareOperationTask_2",
                            "fi-bcm-business", new Object[0]));
                } else if (!OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("单体过程分录不支持执行共享操作。", "NodeShareOperationTask_3",
                            "fi-bcm-business", new Object[0]));
                } else if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("只允许共享审核状态的调整抵销。", "NodeShareOperationTask_4",
                            "fi-bcm-business", new Object[0]));
                } else if (ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource"))
                        || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("只允许源调整抵销进行共享操作。", "NodeShareOperationTask_5",
                            "fi-bcm-business", new Object[0]));
                } else if (DynUtils.getBaseId(adjust, "entity") == targetNode.getId()) {
                    addErrorMessage(adjust, ResManager.loadKDString("分录的合并组织和目标合并组织相同，不可共享。", "NodeShareOperationTask_6",
                            "fi-bcm-business", new Object[0]));
                }
            }
        });
    }

    /**
     * These run in dispose on the built copies, not on the sources.
     */
    @Override
    protected void onTarAddValidators(AdjustValidatorExecute e) {
        e.addValidator(new AdjustCheckArchiveStatusValidator());
        e.addValidator(new AdjustSceneVersionValidator());
        e.addValidator(new AdjustCheckDataSysToMDDValidator());
        e.addValidator(new AdjustCommonShareTarCheckValidator());
    }

    /**
     * Copies each source with all its rows onto the target node, saves the copies that pass the
     * target checks in place of the sources' earlier shares there, and writes them to the cube.
     */
    @Override
    protected void dispose(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDataMap) {
        // All three maps are keyed by the new share adjustment's id. The linked map keeps source
        // order for the copies handed to the target validators.
        Map<Long, DynamicObject> share2SrcMap = new HashMap<>(16);
        Map<Long, DynamicObject> newShareAdjustMap = new LinkedHashMap<>(16);
        Map<Long, List<DynamicObject>> newShareEntryMap = new HashMap<>(16);
        for (DynamicObject adjust : adjustDys) {
            List<DynamicObject> entryList = adjustDataMap.get(adjust.getLong("id"));
            // A source without rows is skipped with no error and no success count.
            if (CollectionUtil.isEmpty(entryList)) {
                continue;
            }
            // A failure for one source, including an organisation missing below the node, is
            // logged against that source's number, and the loop moves on to the next source.
            try {
                // every row organisation must be an effective member of the target node
                for (DynamicObject entry : entryList) {
                    String orgNum = entry.getString("entity.number");
                    // Example: if one row's organisation is not an effective member of the target,
                    // the whole source is rejected and no copy is built, even when its other rows
                    // qualify.
                    if (InvestServiceHelper.queryEffectiveOrgNode(_ctx(), targetNode.getId(), orgNum) == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new KDBizException(String.format(ResManager.loadKDString("合并节点%1$s下找不到有效的组织节点%2$s。",
                                "NodeShareOperationTask_7", "fi-bcm-business", new Object[0]), targetNode.getLongNumber(), orgNum));
                    }
                }
                Pair<DynamicObject, List<DynamicObject>> newSharePair = shareEntry(adjust, entryList, targetNode);
                long newAdjustId = newSharePair.p1.getLong("id");
                newShareAdjustMap.put(newAdjustId, newSharePair.p1);
                newShareEntryMap.put(newAdjustId, newSharePair.p2);
                share2SrcMap.put(newAdjustId, adjust);
            } catch (Throwable t) {
                addErrorOper(adjust.getString("number") + " : " + AdjustmentServiceHelper.toString_Adj(t));
            }
        }

        List<DynamicObject> newShareHeaderList = new ArrayList<>(newShareAdjustMap.size());
        List<DynamicObject> newShareEntryList = new ArrayList<>(16);
        Set<Long> srcPkIds = new HashSet<>(16);
        List<DynamicObject> sharedSources = new ArrayList<>(16);
        // Copies that get an error here are absent from the success ids, so they are neither saved
        // nor counted.
        OperationResult op = getTarValidator().excute(Pair.onePair(new ArrayList<>(newShareAdjustMap.values()), newShareEntryMap));
        op.getSuccessPkIds().forEach(pkId -> {
            DynamicObject src = share2SrcMap.get(pkId);
            DynamicObject newShareHeader = newShareAdjustMap.get(pkId);
            List<DynamicObject> newShareEntrys = newShareEntryMap.get(pkId);
            // Renumbers only when some unlinked copied row still has display order 0. Rows with
            // the same group number and sequence share a number.
            AdjustConvertUtil.setAdjustDataShowSeq(newShareEntrys, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
            prepareInsertShareRelation(src, newShareHeader);
            newShareHeaderList.add(newShareHeader);
            newShareEntryList.addAll(newShareEntrys);
            // The set keeps each source once, both for the relation delete and for the
            // asynchronous share-organisation refresh.
            if (srcPkIds.add(src.getLong("id"))) {
                sharedSources.add(src);
            }
            addSuccessCount();
        });
        // No copy passed, so no numbers, transactions or locks are used.
        if (newShareHeaderList.isEmpty()) {
            return;
        }
        // Numbers are set before saving, so the saved headers carry them and newShareNumbers can
        // read them afterwards.
        AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", newShareHeaderList);

        // The old relations on the target node are deleted before the copies are saved. On any
        // failure the locks taken so far are released and the error is rethrown out of
        // executeWithTX.
        PlatUtil.executeWithTX(tx -> {
            try {
                batchDeleteOldShareRelation(srcPkIds, Collections.singletonList(targetNode));
                SaveServiceHelper.save(newShareHeaderList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(newShareEntryList.toArray(new DynamicObject[0]));
                batchUpdateNewShareRelation();
                newShareHeaderList.forEach(head -> locker.addPreparedLockKey(head.getString("id"),
                        ResManager.loadKDString("共享预入库中，请勿操作。", "NodeShareOperationTask_8", "fi-bcm-business", new Object[0])));
                locker.batchRequest();
            } catch (Throwable t) {
                locker.batchRelease();
                throw t;
            }
        });
        try {
            // Runs in its own transaction after the first one has finished. The finally block
            // releases the locks whether or not this step succeeds.
            PlatUtil.executeWithTX(tx -> AdjustCheckServiceHelper.doSysToMddSameProcess(_ctx().getModelId(), _ctx().getScenarioId(),
                    _ctx().getFyId(), _ctx().getPeriodId(), newShareHeaderList.stream().map(p -> p.getLong("id")).collect(Collectors.toList()), true));
        } finally {
            locker.batchRelease();
        }
        // Reached only when both transactions succeeded, so if the sync step fails the saved
        // copies are left out of the returned numbers.
        newShareHeaderList.forEach(head -> newShareNumbers.add(head.getString("number")));

        // The refresh runs on a pool thread, and dispose returns without waiting for it.
        ThreadPoolService.runInThread(() -> updateAllShareOrg(sharedSources));
    }

    /**
     * The numbers of the share adjustments this run saved, in the order they were saved.
     */
    public List<String> getNewShareNumbers() {
        // Copying while holding the list's own lock keeps concurrent adds out of the copy. The
        // caller gets a snapshot that later adds do not change.
        synchronized (newShareNumbers) {
            return new ArrayList<>(newShareNumbers);
        }
    }
}
