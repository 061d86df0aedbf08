/*
 * Consolidates an organization by recursing down its tree: after the direct children are attached,
 * single-calc sends just that org, merge-all sends leaf children on worker threads and re-enters
 * dispatchService for each non-leaf child, and the remaining mode sends direct children only. In
 * the tree modes a CountDownLatch waits for all children, and the non-root parent is merged only
 * when no child that must be merged failed. Failures are written to the progress record and marked
 * failed; no counters are kept.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * @desc: 用于合并组织归集任务的分发器
 */
public class CslServiceDispatcher implements IServiceDispatcher {

    private static final Log log = LogFactory.getLog(CslServiceDispatcher.class);


    @Override
    public void dispatchService(ExecuteContext ctx) {
        if (ctx.isEntryCtx()) {
            // Only the entry context registers the progress id with the shutdown monitor.
            JVMShutdownHook.monitorProgress(ctx.getProgressId());
        }
        try {
            OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId());
            OrgNode node = build.genOrgNode(ctx.getOrg().getId());
            // Attached for every mode, so isLeaf and getChildren below see the direct children.
            build.extendDirectChildren(node);//延展子节点
            if (ctx.isSingleCalc()) {
                singleOrgCsl(node, ctx);
            } else if (ctx.isMergeAll()) {
                multiOrgCsl(node, ctx);
            } else {
                directOrgCsl(node, ctx);
            }
        } catch (Exception e) {
            log.error("DispatchCslService Error: ", e);
            handleFailed(e, ctx);
        }
    }

    private void singleOrgCsl(OrgNode node, ExecuteContext ctx) {
        // A non-root leaf runs in-process; the root or any org with children goes to the remote
        // consolidation service.
        if (node.isLeaf() && !isRootNode(node)) {
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else {
                MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
        }
    }

    private void multiOrgCsl(OrgNode node, ExecuteContext ctx) {
        if (node.isLeaf() && !isRootNode(node)) {
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else {
            // Counted down once per child whichever branch handles it; with no children await
            // returns at once.
            CountDownLatch latch = new CountDownLatch(node.getChildren().size());
            AtomicInteger errorCount = new AtomicInteger(0);
            node.getChildren().forEach(child -> {
                // A fresh builder attaches the child's own children, so the isLeaf check below
                // reflects them.
                OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId());//延展子节点
                build.extendDirectChildren(child);
                if (child.isLeaf()) {//子节点为归集节点
                    ThreadPoolService.runInThread4Detail(() -> {
                        try {
                                // Leaf children are sent directly on the detail pool with their
                                // own copied context.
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
                        } finally {
                            latch.countDown();
                        }
                    });
                } else {
                    ThreadPoolService.waitInThread4Unit(() -> {
                        try {
                            // The copied context carries the progress id and merge-all flag, so
                            // the child's subtree is dispatched before this child counts down the
                            // latch.
                            dispatchService(copyContext(ctx, child));//递归
                        } catch (BcmCslException e) {
                            // Only failures of children that must be merged count against the
                            // parent merge.
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } catch (Exception e) {
                            handleFailed(e, ctx);
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } finally {
                            latch.countDown();
                        }

                    });
                }
            });
            try {
                //等待并发完成
                latch.await();
                // Runs after every child finished, and only if no non-skipped child failed.
                if (!isRootNode(node) && errorCount.get() == 0) {
                    try {
                        // Consolidation is switched off on this context before the parent org
                        // itself is sent.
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

    /**
     * 直接归集
     */
    private void directOrgCsl(OrgNode node, ExecuteContext ctx) {
        if (node.isLeaf() && !isRootNode(node)) {
            new DetailOrgCslExecuteService(node).executeService(ctx);
        } else {
            // Zero children means await returns immediately and a non-root parent is merged at
            // once.
            CountDownLatch latch = new CountDownLatch(node.getChildren().size());
            AtomicInteger errorCount = new AtomicInteger(0);
            node.getChildren().forEach(child -> {
                ThreadPoolService.runInThread4Detail(() -> {
                    try {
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
                // The parent is sent only after every child finished, and only when no child that
                // must be merged failed.
                if (!isRootNode(node) && errorCount.get() == 0) {
                    try {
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
        // A progress id of 0 means there is no record to update.
        if (progressId == 0L) {
            return;
        }
        DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        // Appends to the existing failure log, marks the record failed and stamps the end time.
        updateObj.set("failedlog", updateObj.getString("failedlog") + "\n CslServiceDispatcher error:" + ThrowableHelper.toString(e));
        updateObj.set("fstatus", ProgressStatusEnum.FAIL.getCode());
        updateObj.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{updateObj});
    }

    private boolean isRootNode(OrgNode node) {
        // The org numbered "Entity" is treated as the root and is never sent by itself.
        return "Entity".equals(node.getNumber());
    }

    private ExecuteContext copyContext(ExecuteContext ctx, OrgNode org) {
        // The new context targets the given org and keeps model, fiscal year, period, scenario and
        // the force flag; consolidation and single-calc flags are not copied.
        ExecuteContext executeContext = new ExecuteContext(ctx.getModel(), SimpleItem.newOne(org.getId(), org.getNumber()), ctx.getFy(), ctx.getPeriod(), ctx.getScenario(), ctx.isForceExec());
        executeContext.setCslInOne(true);
        syncCtx2New(ctx, executeContext);
        return executeContext;
    }

    private void syncCtx2New(ExecuteContext oldCtx, ExecuteContext newCtx) {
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
