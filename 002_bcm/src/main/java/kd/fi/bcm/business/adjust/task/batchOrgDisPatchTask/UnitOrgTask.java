/*
 * Dispatches a unit organization and its subtree. Unless the scope parameter is 1, each child of
 * the tree node is resolved and run as a DetailOrgTask if it is a leaf, or as a nested UnitOrgTask
 * otherwise, either on a pool thread or inline. The task waits for all children and only then runs
 * a DetailOrgTask for the unit itself, so the unit's own entries follow those of its subtree. All
 * these tasks share the same context, parameters and log.
 */
package kd.fi.bcm.business.adjust.task.batchOrgDisPatchTask;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

public class UnitOrgTask extends AbstractOrgTask {
    public UnitOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, OrgTreeNode orgTreeNode, AdjRecordLog log) {
        super(ctx, param, orgTreeNode, log);
    }

    @Override
    public void excute() {
        if (getOrgTreeNode() == null) {
            return;
        }
        // Scope 1, or a node without children, goes straight to the unit's own DetailOrgTask.
        if (getParam().getScope() != 1 && !CollectionUtils.isEmpty(getOrgTreeNode().getChildren())) {
            List<ITreeNode<Object>> orgNodeList = getOrgTreeNode().getChildren();
            // The latch counts every child, including those not found. excuteTaskInThread runs the
            // task inline for them, so the latch is still counted down for a missing child.
            CountDownLatch latch = new CountDownLatch(orgNodeList.size());
            for (ITreeNode<Object> childOrgNode: orgNodeList) {
                // A child that cannot be resolved yields NotFoundTreeNode; its runnable only
                // counts down the latch.
                IDNumberTreeNode child = MemberReader.findEntityMemberById(getCtx().getModelNum(),LongUtil.toLong(childOrgNode.getId()));
                excuteTaskInThread(child, () -> {
                    try {
                        if (IDNumberTreeNode.NotFoundTreeNode != child) {
                            if (child.isLeaf()) {
                                new DetailOrgTask(getCtx(), getParam(), (OrgTreeNode) childOrgNode, getLog()).excute();
                            } else {
                                new UnitOrgTask(getCtx(), getParam(), (OrgTreeNode) childOrgNode, getLog()).excute();
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                });
            }

            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interruption while waiting is rethrown unchecked, and the unit's own task is
                // then not run.
                throw new RuntimeException(e);
            }
        }

        new DetailOrgTask(getCtx(), getParam(), getOrgTreeNode(), getLog()).excute();
    }

    private void excuteTaskInThread(IDNumberTreeNode child, Runnable runnable) {
        if (IDNumberTreeNode.NotFoundTreeNode == child) {
            runnable.run();
            return;
        }

        // The caller's cache_node_prefix value is read here and put into ThreadCache again on the
        // pool thread before the task runs.
        String processId = ThreadCache.get("cache_node_prefix") + "";
        if (child.isLeaf()) {
            ThreadPoolService.runInAdjustDetailTaskThread(() -> {
                ThreadCache.put("cache_node_prefix", processId);
                runnable.run();
            });
        } else {
            boolean isSycn;
            // A non-leaf child goes to the unit waiting pool when its parent, or failing that the
            // child itself, has fewer children than the threshold; when the parent qualifies, the
            // child's isSycn_ entry is also requested with a loader yielding true. Otherwise the
            // child runs inline on this thread.
            isSycn = checkOverThreshold(child.getParent());
            if (isSycn) {
                getCtx().getUsetObjectFromCache("isSycn_" + child.getNumber(), () -> true);
            } else {
                isSycn = checkOverThreshold(child);
            }
            if (isSycn) {
                ThreadPoolService.runInAdjustUnitWaitingThread(() -> {
                    ThreadCache.put("cache_node_prefix", processId);
                    runnable.run();
                });
            } else {
                runnable.run();
            }
        }
    }

    /**
     * The result is cached per org number in the context. With a pool maximum of 20 the limit is
     * 6, so 5 direct children give true and 6 give false.
     */
    private boolean checkOverThreshold (IDNumberTreeNode orgNode){
        // 下级组织数量少于单位等待线程池最大线程数的 30% 时返回 true
        return getCtx().getUsetObjectFromCache("isSycn_" + orgNode.getNumber(), () ->
                orgNode.getAllChildren(1).size() < (ThreadPoolService.getCurrentMaxThreadPool("pool_name_adjustunitwaiting", ThreadPoolService.pool_AdjustUnitWaiting_MaxThread) * 0.3)
        );
    }
}
