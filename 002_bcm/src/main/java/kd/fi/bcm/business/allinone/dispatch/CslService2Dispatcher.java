/*
 * Runs consolidation for one organization and, depending on the context's flags, for its subtree:
 * single-calc handles just that org, merge-all schedules a task graph across worker threads, and
 * the remaining mode merges direct children and then the parent. dispatchService picks the mode,
 * and the leaf and merge counters shared by the workers are pushed to the progress cache during
 * the merge-all loop and once more at the end. In merge-all, multiOrgCsl repeatedly moves ready
 * graph nodes to consumerNode, which is bounded by a JVM-wide semaphore. A failure appends to the
 * progress record and marks it failed; in merge-all it also clears isRunning, which ends the loop.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.MergeOrgOrientGraphBuilder;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeControlTaskNode;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CslService2Dispatcher implements IServiceDispatcher {

    private static final Log log = LogFactory.getLog(CslService2Dispatcher.class);
    /**
     * Static, so the 500 permits are shared by every dispatcher instance in the JVM; each
     * consumerNode call takes one, and its worker gives it back on every path.
     */
    private static final Semaphore semaphore = new Semaphore(500);
    /**
     * Per-dispatch stop flag: cleared by the first worker or loop failure, which ends the
     * multiOrgCsl loop and makes workers still queued release their permit without doing work.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(true);
    /**
     * Only singleOrgCsl and consumerNode change these two counters; directOrgCsl and the leaf
     * branch of multiOrgCsl leave them at zero.
     */
    private final AtomicInteger leafCount = new AtomicInteger(0);
    private final AtomicInteger mergeCount = new AtomicInteger(0);

    @Override
    public void dispatchService(ExecuteContext ctx) {
        // Only the entry context registers the progress id with the shutdown monitor; contexts
        // copied for child orgs do not.
        if (ctx.isEntryCtx()) {
            JVMShutdownHook.monitorProgress(ctx.getProgressId());
        }
        try {
            OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId());
            OrgNode node = build.genOrgNode(ctx.getOrg().getId());
            // Single and direct modes attach direct children here; merge-all does not, because
            // each worker in consumerNode attaches children for its own org.
            if (ctx.isSingleCalc()) {
                build.extendDirectChildren(node);//延展子节点
                singleOrgCsl(node, ctx);
            } else if (ctx.isMergeAll()) {
                multiOrgCsl(node, ctx);
            } else {
                build.extendDirectChildren(node);
                directOrgCsl(node, ctx);
            }
        } catch (Exception e) {
            log.error("DispatchCslService Error: ", e);
            handleFailed(e, ctx);
        } finally {
            // Runs on success and on failure, so the final counts always reach the progress cache.
            ProgressCacheHelper.resetProcessNoLock(ctx.getProgressId(), leafCount.get(), mergeCount.get());
        }


    }

    private void singleOrgCsl(OrgNode node, ExecuteContext ctx) {
        // A non-root leaf is consolidated in-process; the root or any org with children goes to
        // the remote consolidation service, with the context and node passed as strings.
        if (node.isLeaf() && !isRootNode(node)) {
            new DetailOrgCslExecuteService(node).executeService(ctx);
            leafCount.incrementAndGet();
        } else {
            MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
            mergeCount.incrementAndGet();
        }
    }

    /**
     * p1 is the head node whose finish ends the merge-all loop, and p2 is the initial set of nodes
     * waiting to be scheduled.
     */
    private Pair<MergeControlTaskNode, Set<MergeControlTaskNode>> getOrgOrientGraph(ExecuteContext ctx, Long orgId) {
        MergeOrgOrientGraphBuilder builder = new MergeOrgOrientGraphBuilder(ctx, orgId);
        return builder.getOrgOrientGraph();
    }

    private void consumerNode(ExecuteContext ctx, MergeControlTaskNode mergeOrgNode, OrgBuilder build) {
        try {
            // Blocks until a permit is free; an interrupt here is caught below and stops the run.
            semaphore.acquire();
            ThreadPoolService.runInThread4Unit(() -> {
                // A stopped or aborted run still releases the permit, otherwise the 500 slots
                // would drain.
                if (isRunning.get() && !AbortThreadHelper.isAbortMergerProcess(ctx.getProgressId())) {
                    MergeControlTaskNode.ExecuteOrgNode refNode = null;
                    try {
                        // Refs are grouped by currency so that the whole same-currency group can
                        // be marked finished once its last member has been processed.
                        Map<String, List<MergeControlTaskNode.ExecuteOrgNode>> currency2NodeMap = new HashMap<>(16);
                        //归集同币种组织
                        for (MergeControlTaskNode.ExecuteOrgNode orgRef : mergeOrgNode.getRef()) {
                            IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModel().getNumber(), orgRef.getId());
                            currency2NodeMap.computeIfAbsent(org.getCurrency(), k -> new ArrayList<>(10)).add(orgRef);
                        }
                        // Only the first ref with a given parent-son number invokes the service;
                        // later refs with the same number are only marked finished and counted.
                        // Example: refs A and B share "P_X", so A invokes and B does not.
                        Set<String> org2ParentNums = new HashSet<>(16);
                        for (MergeControlTaskNode.ExecuteOrgNode tempRefNode : mergeOrgNode.getRef()) {
                            // Kept outside the loop so the catch blocks can mark the ref that was
                            // running when the failure happened.
                            refNode = tempRefNode;
                            refNode.startRunning();
                            IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModel().getNumber(), refNode.getId());
                            long id = refNode.getId();
                            OrgNode temp = build.genOrgNode(id);
                            build.extendDirectChildren(temp);
                            if (!org2ParentNums.contains(org.getParent_SonNumber())) {
                                //父节点不同
                                org2ParentNums.add(org.getParent_SonNumber());
                                ExecuteContext ctxcopy = copyContext(ctx, temp);
                                // A leaf goes out with the copied context as it stands; a
                                // non-leaf, non-root org goes out with consolidation switched off;
                                // the root is never invoked here.
                                if (temp.isLeaf()) {
                                        MsServiceHelper.invokeCslService(ctxcopy.toString(), temp.toString());
                                } else if (!isRootNode(temp)) {
                                    if (temp.getId().equals(ctx.getEntryOrgId())) {
                                        // For the entry org the caller's own context is used, so
                                        // the setCsl(false) below also changes the shared ctx.
                                        ctxcopy = ctx;
                                    }
                                    ctxcopy.setCsl(false);
                                        MsServiceHelper.invokeCslService(ctxcopy.toString(), temp.toString());
                                }
                            }
                            refNode.finish();
                            // Example: a currency group [A, B, C]; processing C gives index 2 ==
                            // size - 1, so A, B and C are all finished. An index of -1 also
                            // triggers this.
                            List<MergeControlTaskNode.ExecuteOrgNode> sameCurrencyOrgList = currency2NodeMap.getOrDefault(org.getCurrency(), Collections.emptyList());
                            int index = sameCurrencyOrgList.indexOf(tempRefNode);
                            if(index == -1 || index == sameCurrencyOrgList.size() -1){
                                sameCurrencyOrgList.forEach(MergeControlTaskNode.ExecuteOrgNode::finish);
                            }
                            // Counted per ref, even when the invocation was skipped because the
                            // parent-son number had already been seen.
                            if (temp.isLeaf()) {
                                leafCount.incrementAndGet();
                            } else {
                                mergeCount.incrementAndGet();
                            }
                        }
                    } catch (BcmCslException e) {
                        if(refNode != null) {
                            refNode.except();
                        }
                        isRunning.set(false);
                    } catch (Exception e) {
                        handleFailed(e, ctx);
                        isRunning.set(false);
                        if(refNode != null) {
                            refNode.except();
                        }
                    } finally {
                        semaphore.release();
                        // notify requires holding the builder's monitor, and the builder is the
                        // object this loop shares with all of its workers.
                        synchronized (build) {
                            build.notify();
                        }
                    }
                } else {
                    semaphore.release();
                }

            });
        } catch (Exception e) {
            handleFailed(e, ctx);
            isRunning.set(false);
        }
    }

    private void multiOrgCsl(OrgNode node, ExecuteContext ctx) {
        // Same local path as single mode, but the counters are not touched.
        if (node.isLeaf() && !isRootNode(node)) {
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else {
            Pair<MergeControlTaskNode, Set<MergeControlTaskNode>> datas = getOrgOrientGraph(ctx, node.getId());
            // pre holds nodes waiting to be scheduled, orgOrientGraph holds submitted nodes, and
            // lockDatas holds nodes parked because they were locked.
            Set<MergeControlTaskNode> pre = datas.p2;
            MergeControlTaskNode headNode = datas.p1;
            List<MergeControlTaskNode> orgOrientGraph = new ArrayList<>(10);
            List<MergeControlTaskNode> lockDatas = new ArrayList<>(10);
            // One builder is shared by all workers started from this loop and also serves as their
            // notify monitor.
            OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId());
            int count = 0;
            try {
                // The loop continues while any queue is non-empty or the head is unfinished; it
                // ends early when a failure clears isRunning or the progress is aborted.
                while ((!orgOrientGraph.isEmpty() || !pre.isEmpty() || !lockDatas.isEmpty() || !headNode.isFinish()) && isRunning.get()) {
                    if (AbortThreadHelper.isAbortMergerProcess(ctx.getProgressId())) {
                        break;
                    }
                    count++;
                    pre.removeIf((mergeOrgNode) -> {
                        // A node is submitted only after it and its children report finished and a
                        // permit looks free; otherwise it stays in pre for the next pass.
                        if (mergeOrgNode.isFinishWithChilds() && semaphore.availablePermits() > 0) {
                            orgOrientGraph.add(mergeOrgNode);
                            consumerNode(ctx, mergeOrgNode, build);
                            return true;
                        }
                        return false;
                    });
                    // The 100 ms pause sets the pace of each pass and of progress updates.
                    Thread.sleep(100L);
                    orgOrientGraph.removeIf((mergeOrgNode) -> {
                        boolean flag = true;
                        // A submitted node leaves the list when it is locked, moving to lockDatas,
                        // or when every ref succeeded. Each successful ref whose parent is an
                        // entry node adds that parent to pre.
                        if (mergeOrgNode.isLock()) {
                            lockDatas.add(mergeOrgNode);
                        } else {
                            for (MergeControlTaskNode.ExecuteOrgNode refNode : mergeOrgNode.getRef()) {
                                if (refNode.isSuc()) {
                                    if (refNode.getParentNode() != null && refNode.getParentNode().isEntry()) {
                                        pre.add(refNode.getParentNode());
                                    }
                                } else {
                                    flag = false;
                                }
                            }
                        }
                        return flag;
                    });
                    // Every 20 passes, about 2 seconds, parked locked nodes are re-queued and
                    // leave lockDatas until they are found locked again.
                    if (count == 20) {
                        count = 0;
                        pre.addAll(lockDatas);
                        lockDatas.clear();
                    }
                    ProgressCacheHelper.resetProcessNoLock(ctx.getProgressId(), leafCount.get(), mergeCount.get());
                }
            } catch (Exception e) {
                handleFailed(e, ctx);
                isRunning.set(false);
            }


        }


    }

    /**
     * 直接归集
     */
    private void directOrgCsl(OrgNode node, ExecuteContext ctx) {
        if (node.isLeaf() && !isRootNode(node)) {
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else {
            // Sized to the child count, so with no children await returns at once and a non-root
            // parent is merged straight away.
            CountDownLatch latch = new CountDownLatch(node.getChildren().size());
            AtomicInteger errorCount = new AtomicInteger(0);
            node.getChildren().forEach(child -> {
                ThreadPoolService.runInThread4Detail(() -> {
                    try {
                        // Each child gets its own copied context, with consolidate-in-one set and
                        // the run options carried over.
                        MsServiceHelper.invokeCslService(copyContext(ctx, child).toString(), child.toString());
                    } catch (BcmCslException e) {
                        //需要归集的节点（不是跳过归集的节点，才算异常）
                        if (!child.isSkipMerge()) {
                            errorCount.incrementAndGet();
                        }
                    } catch (Exception e) {
                        handleFailed(e, ctx);
                        if (!child.isSkipMerge()) {
                            errorCount.incrementAndGet();
                        }
                    }finally {
                        latch.countDown();
                    }
                });
            });
            try {
                //等待并发完成
                latch.await();
                // The parent is merged only after all children finish, and only if no
                // non-skipped child failed.
                if (!isRootNode(node) && errorCount.get() == 0) {
                    try {
                        // Consolidation is switched off on the caller's context before the parent
                        // org itself is sent.
                        ctx.setCsl(false);
                            MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
                    } catch (BcmCslException e) {
                        handleFailed(e, ctx);
                    } catch (Exception e) {
                        handleFailed(e, ctx);
                    }
                }
            } catch (InterruptedException e) {
                handleFailed(e, ctx);
            }
        }
    }


    private void handleFailed(Exception e, ExecuteContext ctx) {
        saveProcessRecord(e, ctx);
        log.warn("--bcm--allinone error-----" + e);
    }

    private void saveProcessRecord(Exception e, ExecuteContext ctx) {
        long progressId = ctx.getProgressId();
        // A progress id of 0 means no record to update, so the failure is only logged.
        if (progressId == 0L) {
            return;
        }
        DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        // Appends to the existing failure log and then marks the record failed with an end time.
        updateObj.set("failedlog", updateObj.getString("failedlog") + "\n CslServiceDispatcher error:" + ThrowableHelper.toString(e));
        updateObj.set("fstatus", ProgressStatusEnum.FAIL.getCode());
        updateObj.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{updateObj});
    }

    private boolean isRootNode(OrgNode node) {
        // The node numbered "Entity" is treated as the root and is never sent to the consolidation
        // service by itself.
        return "Entity".equals(node.getNumber());
    }

    private ExecuteContext copyContext(ExecuteContext ctx, OrgNode org) {
        // The copy targets the given org and keeps model, fiscal year, period, scenario and the
        // force flag; syncCtx2New copies the remaining options.
        ExecuteContext executeContext = new ExecuteContext(ctx.getModel(), SimpleItem.newOne(org.getId(), org.getNumber()), ctx.getFy(), ctx.getPeriod(), ctx.getScenario(), ctx.isForceExec());
        executeContext.setCslInOne(true);
        syncCtx2New(ctx, executeContext);
        return executeContext;
    }

    private void syncCtx2New(ExecuteContext oldCtx, ExecuteContext newCtx) {
        // Consolidation and single-calc flags are not among the copied fields.
        newCtx.setEntryOrgId(oldCtx.getEntryOrgId());
        newCtx.setTempids(oldCtx.getTempids());
        newCtx.setFromRpt(oldCtx.isFromRpt());
        newCtx.setTmpscope(oldCtx.getTmpscope());
        newCtx.setSkipCheck(oldCtx.isSkipCheck());
        newCtx.setSkipEcRule(oldCtx.isSkipEcRule());
        newCtx.setSkipPcRule(oldCtx.isSkipPcRule());
        newCtx.setProgressId(oldCtx.getProgressId());
        newCtx.setSkipInvElim(oldCtx.isSkipInvElim());
        newCtx.setSkipCommPaperElim(oldCtx.isSkipCommPaperElim());
        newCtx.setSkipIntrElim(oldCtx.isSkipIntrElim());
        newCtx.setMergeAll(oldCtx.isMergeAll());
    }


}
