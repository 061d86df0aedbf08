/*
 * Runs work on a fixed set of named thread pools, each built once when the class loads. Every pool
 * is a ThreadPoolExecutor with an unbounded queue and numbered threads. Each executor is
 * registered by name in a shared map and wrapped as a platform ThreadPool, which runs each task
 * under a RequestContext built on the submitting thread. Fire-and-forget methods pass an IRunner
 * to one pool through doExecute and log its elapsed time. The waiting methods submit a batch,
 * block on a CountDownLatch until every task has finished, and some of them collect results;
 * several also copy the caller's process id, all-in-one flag or trace log into the worker. A
 * static block watches a size key for each pool so its core size can be changed while the program
 * runs.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.trace.TraceLog;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 线程池
 *
 */
public class ThreadPoolService {

    /**
     * 应用日志记录句柄
     */
    private static final Log log = LogFactory.getLog(ThreadPoolService.class);
    /**
     * Each pool name is used three ways: as the thread-name prefix, as the key in
     * ThreadPoolExecutorHolder, and, with "_pool_maxthread" appended, as the key the static block
     * watches for resizing; for a few pools that same key also sets the startup size.
     */
    private static final String pool_name_allInOne = "bcm_allInOne";
    private static final String pool_name_merge = "bcm_allInOne_merge";
    private static final String pool_name_mergechk = "bcm_allInOne_mergechk";
    private static final String pool_name_detail = "bcm_allInOne_detail";
    private static final String pool_name_unit = "bcm_allInOne_unit";
    private static final String pool_name_unitwaiting = "bcm_allInOne_wait";
    private static final String pool_name_Integrate = "bcm_Integrate-detail";
    private static final String pool_name_Integrate_bat = "bcm_Integrate-detail_bat";
    private static final String pool_name_dataCollect = "bcm_dataCollect";
    private static final String pool_name_dataCollect4org = "bcm_dataCollect4org";
    private static final String pool_name_modelOlap = "bcm_modelolap";
    private static final String pool_name_adjustOper = "bcm_adjustOper";
    private static final String pool_name_adjustChildTaskOper = "bcm_adjustChildTaskOper";
    private static final String pool_name_syncthread = "bcm_syncThreadOpr";
    private static final String pool_name_convertthread = "bcm_syncConvertThread";
    private static final String pool_name_syncthreadOther = "bcm_syncThreadOprOther";
    private static final String pool_name_fumularCollect = "bcm_cslreportprocess";
    private static final String pool_name_mergechkCollect = "bcm_merge_chk";
    private static final String pool_name_reportlistchk = "bcm_reportlist_chk";
    private static final String pool_name_schedulechk = "bcm_schedule_chk";
    private static final String pool_name_reportexport = "bcm_reportexport";
    private static final String pool_name_reportexport2 = "bcm_reportexport2";
    private static final String pool_name_syncfumulars = "bcm_sync_formulas";
    private static final String pool_name_permUpgrade = "bcm_perm_upgrade";
    private static final String pool_name_modelUpgrade = "bcm_model_upgrade";
    private static final String pool_name_tplLinkInfo = "bcm_tplLinkInfo";
    private static final String pool_name_glIntegrate = "bcm_glIntegrate";
    private static final String pool_name_calAfterIntegrate = "bcm_calAfterIntegrate";
    private static final String pool_name_extMerge = "bcm_extMerge";
    private static final String pool_name_bizruleExec = "bcm_BizRuleExecuteThreadPool";
    /**
     * These two names are public and serve as their own property prefixes, so their size keys are
     * "pool_name_adjustunitwaiting_pool_maxthread" and
     * "pool_name_adjustdetailtask_pool_maxthread".
     */
    public static final String pool_name_adjustunitwaiting = "pool_name_adjustunitwaiting";
    public static final String pool_name_adjustdetailtask = "pool_name_adjustdetailtask";
    private static final String pool_name_auditlogs = "bcm_auditlogs";

    /**
     * Read once at class load from a system property, falling back to the default: with no
     * property set this is 150, and a property value of 200 gives 200. Later changes resize the
     * executor through the static block but do not update this final constant.
     */
    public static final int pool_AdjustUnitWaiting_MaxThread = getCurrentMaxThreadPool(ThreadPoolService.pool_name_adjustunitwaiting, 150);
    public static final int pool_AdjustDetailTask_MaxThread = getCurrentMaxThreadPool(ThreadPoolService.pool_name_adjustdetailtask, 50);
    /**
     * Integer.getInteger returns the default of 50 both when the property is absent and when its
     * value is not a valid integer, so a mistyped setting leaves the size at 50.
     */
    private static final int pool_detail_MaxThread = Integer.getInteger(ThreadPoolService.pool_name_detail + "_pool_maxthread",
            50);
    private static final int pool_unit_MaxThread = Integer.getInteger(ThreadPoolService.pool_name_unit + "_pool_maxthread",
            50);
    private static final int pool_wait_MaxThread = Integer.getInteger(ThreadPoolService.pool_name_unitwaiting + "_pool_maxthread",
            100);

    /**
     * Maps each pool name to its unwrapped executor. It is declared before the pool fields because
     * static initializers run in textual order and genThreadPoolExecutor writes into it while
     * those fields are initialized; if it were declared after them, it would still be null at that
     * point.
     */
    private static final Map<String, ThreadPoolExecutor> ThreadPoolExecutorHolder = new ConcurrentHashMap<>(16);

    /**
     * Builds the executors behind the pool fields; it is called only from the static field
     * initializers of the enclosing class.
     */
    static class BcmThreadPool {

        /**
         * The raw executor is wrapped by ThreadLifeCycleManager and then by ThreadPoolImpl.
         * Callers of this class only use the wrapped ThreadPool, while the raw executor stays
         * reachable through ThreadPoolExecutorHolder for resizing and lookup.
         */
        private static ThreadPool createCachedExecutorService(final String poolName, int coreThread, int maxThread) {
            return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(poolName, coreThread,
                    maxThread)));
        }

        private static ThreadPoolExecutor genThreadPoolExecutor(final String poolName, int coreThread, int maxThread) {
            // Because the LinkedBlockingQueue has no capacity bound, the executor never grows past
            // its core size by itself. Extra tasks wait in the queue instead of starting threads
            // beyond the core, and no task is rejected for lack of room.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, maxThread, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactory() {
                        // The counter belongs to one pool, so threads are numbered from 1 within
                        // each pool, e.g. bcm_allInOne_merge-1, bcm_allInOne_merge-2. A thread
                        // created after an idle one has ended takes the next number.
                        private final AtomicInteger atomicInteger = new AtomicInteger(0);

                        @Override
                        public Thread newThread(Runnable r) {
                            return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                        }
                    });
            // Lets core threads end after the 30-second keep-alive as well, so a pool that has
            // been idle that long holds no threads, and the next task starts a new one.
            executor.allowCoreThreadTimeOut(true);
            // Registering during construction is what lets the static block find each executor. A
            // second pool created under a name already in the map would replace the earlier entry.
            ThreadPoolExecutorHolder.put(poolName, executor);
            return executor;
        }
    }

    /**
     * Most pools pass equal core and maximum sizes, so their concurrency stays at that number,
     * here 20, until the pool's size key is changed at runtime.
     */
    private static final ThreadPool threadPool = BcmThreadPool.createCachedExecutorService(pool_name_allInOne, 20,
            20);
    private static final ThreadPool threadPoolForMerge = BcmThreadPool.createCachedExecutorService(pool_name_merge,
            50, 50);
    private static final ThreadPool threadPoolForMergeCHK = BcmThreadPool.createCachedExecutorService(pool_name_mergechk,
            20, 20);

    /**
     * The detail, unit and waiting pools take their sizes from the system properties read above,
     * so they can be sized at startup as well as resized later.
     */
    private static final ThreadPool threadPool4Detail = BcmThreadPool.createCachedExecutorService(pool_name_detail, pool_detail_MaxThread,
            pool_detail_MaxThread);
    private static final ThreadPool threadPool4Unit = BcmThreadPool.createCachedExecutorService(pool_name_unit, pool_unit_MaxThread, pool_unit_MaxThread);
    private static final ThreadPool threadPool4UnitWaiting = BcmThreadPool.createCachedExecutorService(pool_name_unitwaiting, pool_wait_MaxThread,
            pool_wait_MaxThread);
    private static final ThreadPool threadUserPermDetail = BcmThreadPool.createCachedExecutorService(pool_name_permUpgrade,
            8, 8);
    private static final ThreadPool threadModelPermUpgrade = BcmThreadPool.createCachedExecutorService(pool_name_modelUpgrade,
            8, 8);
    private static final ThreadPool threadPoolIntegrateDetail = BcmThreadPool.createCachedExecutorService(pool_name_Integrate,
            10, 10);
    private static final ThreadPool threadPoolIntegrateDetailBat = BcmThreadPool.createCachedExecutorService(pool_name_Integrate_bat,
            5, 5);
    private static final ThreadPool threadPool4glIntegrate = BcmThreadPool.createCachedExecutorService(pool_name_glIntegrate,
            5, 5);
    private static final ThreadPool threadPool4CalAfterIntegrate = BcmThreadPool.createCachedExecutorService(pool_name_calAfterIntegrate,
            10, 10);
    private static final ThreadPool threadPool4DataCollect = BcmThreadPool.createCachedExecutorService(pool_name_dataCollect,
            5, 5);
    private static ThreadPool threadPool4DataCollect4org = BcmThreadPool.createCachedExecutorService(pool_name_dataCollect4org,
            5, 5);
    private static final ThreadPool threadPool4ModelOlap = BcmThreadPool.createCachedExecutorService(pool_name_modelOlap,
            10, 10);
    private static final ThreadPool threadPool4AdjustOper = BcmThreadPool.createCachedExecutorService(pool_name_adjustOper,
            10, 10);
    private static final ThreadPool threadPool4AdjustChildTaskOper = BcmThreadPool.createCachedExecutorService(pool_name_adjustChildTaskOper,
            15, 15);
    /**
     * The two adjust pools are sized by the public constants, which other code can read to learn
     * the thread count chosen at class load.
     */
    private static final ThreadPool threadPool_AdjustUnitWaiting = BcmThreadPool.createCachedExecutorService(pool_name_adjustunitwaiting,
            pool_AdjustUnitWaiting_MaxThread, pool_AdjustUnitWaiting_MaxThread);
    private static final ThreadPool threadPool_AdjustDetailTask = BcmThreadPool.createCachedExecutorService(pool_name_adjustdetailtask,
            pool_AdjustDetailTask_MaxThread, pool_AdjustDetailTask_MaxThread);
    private static final ThreadPool threadPool4Sync = BcmThreadPool.createCachedExecutorService(pool_name_syncthread,
            50, 50);
    private static final ThreadPool threadPool4SyncOther = BcmThreadPool.createCachedExecutorService(pool_name_syncthreadOther,
            50, 50);
    private static final ThreadPool threadPool4FumularCollect = BcmThreadPool.createCachedExecutorService(pool_name_fumularCollect,
            50, 50);
    /**
     * With one thread and a FIFO queue, tasks on this pool run one at a time in the order they
     * were submitted.
     */
    private static final ThreadPool threadPool4SyncFumulars = BcmThreadPool.createCachedExecutorService(pool_name_syncfumulars,
            1, 1);
    private static final ThreadPool threadPool4MergeChkCollect = BcmThreadPool.createCachedExecutorService(pool_name_mergechkCollect,
            15, 15);
    private static final ThreadPool threadPool4ReportListChk = BcmThreadPool.createCachedExecutorService(pool_name_reportlistchk,
            5, 5);
    private static final ThreadPool threadPool4ScheduleChk = BcmThreadPool.createCachedExecutorService(pool_name_schedulechk,
            5, 5);
    private static final ThreadPool threadPool4ReportExport = BcmThreadPool.createCachedExecutorService(pool_name_reportexport,
            10, 10);
    /**
     * Single-threaded like the formula sync pool, so report exports sent here never overlap each
     * other.
     */
    private static final ThreadPool threadPool4ReportExport2 = BcmThreadPool.createCachedExecutorService(pool_name_reportexport2,
            1, 1);
    private static final ThreadPool threadPool4UpdateTplLinkInfo = BcmThreadPool.createCachedExecutorService(pool_name_tplLinkInfo,
            10, 10);
    private static final ThreadPool threadPool4ExtMerge = BcmThreadPool.createCachedExecutorService(pool_name_extMerge,
            10, 10);
    /**
     * This is the only pool whose maximum (50) is above its core (5). Because the queue is
     * unbounded, at most 5 threads run here until the core size is raised through its size key.
     */
    private static final ThreadPool threadPool4SyncConvert = BcmThreadPool.createCachedExecutorService(pool_name_convertthread,
            5, 50);
    private static final ThreadPool threadPoolRuleExec = BcmThreadPool.createCachedExecutorService(pool_name_bizruleExec,
            10, 10);
    private static final ThreadPool threadAuditLogs = BcmThreadPool.createCachedExecutorService(pool_name_auditlogs,
            20, 20);

    static {
        // Runs after every pool field has been initialized, so the map already holds all the pools
        // created above, and each one gets a single listener on its name + "_pool_maxthread".
        ThreadPoolExecutorHolder.forEach((key, value) -> ConfigurationUtil.observeChange(key + "_pool_maxthread", (key1, newValue) -> {
            // The value is reread from the system properties rather than taken from newValue. Only
            // the core size changes, with the maximum raised first when it would be exceeded;
            // because the queue is unbounded, the core size is what limits concurrency.
            Integer newMaxThread = Integer.getInteger(key + "_pool_maxthread");
            // Absent, non-numeric, zero or negative values are ignored and leave the pool
            // unchanged.
            if (newMaxThread != null && newMaxThread > 0) {
                // Raising the maximum first keeps the core from exceeding it: a pool at 20/20 set
                // to 30 becomes max 30, then core 30. A smaller value, e.g. 8 on the same pool,
                // lowers only the core and leaves the maximum at 20.
                if (newMaxThread > value.getMaximumPoolSize()) {
                    value.setMaximumPoolSize(newMaxThread);
                }
                value.setCorePoolSize(newMaxThread);
                log.info(String.format("--bcm-- threadPool [%s] set core pool size [%d] successfull.", key, newMaxThread));
            }
        }));
    }

    /**
     * Reads the property poolName + "_pool_maxthread" afresh on each call, returning defaultSize
     * when it is absent or not an integer, so the result can differ from the size a pool was built
     * with.
     */
    public static int getCurrentMaxThreadPool(String poolName, int defaultSize) {
        return Integer.getInteger(poolName + "_pool_maxthread", defaultSize);
    }

    /**
     * Fire-and-forget run on the sync pool that also carries the caller's process id and
     * all-in-one flag into the worker.
     */
    public static void runInSyncThread(IRunner runner) {
        // Both values are read here on the submitting thread, before the task is queued, because
        // the task body reads and writes ThreadCache on a pool thread, not on this one.
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        doExecute(threadPool4Sync, () -> {
            long start = System.currentTimeMillis();

            // The caller's check was on the key's presence, so putting true just recreates the
            // marker on the worker.
            if (isAllInOne) {
                ThreadCache.put("all_in_one_thread", true);
            }
            // Unlike the waiting methods, this one generates no id when the caller has none, so a
            // null process id leaves the worker's cache_node_prefix unset.
            hintAllInOneFlag(processId);

            // The timing line is logged only when doRun returns normally; an exception from doRun
            // skips it and leaves the task. The same holds for every fire-and-forget method below.
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    /**
     * Fire-and-forget on the formula collect pool. Unlike runInSyncThread, it copies neither the
     * process id nor the all-in-one flag, and neither do the other doExecute wrappers that follow.
     */
    public static void runFormularCollectThread(IRunner runner) {
        doExecute(threadPool4FumularCollect, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runTemplateFormularsSyncThread(IRunner runner) {
        doExecute(threadPool4SyncFumulars, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runExtMergeThread(IRunner runner) {
        doExecute(threadPool4ExtMerge, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    /**
     * Same pattern as the wrappers above; only the pool and the tag in the timing log differ.
     */
    public static void runMergeChkThread(IRunner runner) {
        doExecute(threadPool4MergeChkCollect, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--merge--chk--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runReportListChkThread(IRunner runner) {
        doExecute(threadPool4ReportListChk, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--reportlist--chk--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runScheduleChkThread(IRunner runner) {
        doExecute(threadPool4ScheduleChk, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--schedule--chk--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    /**
     * Runs every task on the sync-other pool and blocks until each has finished, returning their
     * results. With no tasks the latch starts at zero, so the method returns an empty list at
     * once. Results arrive in completion order, and a task that throws adds nothing: for example,
     * three tasks where the second fails give two results, in whichever order the other two ended.
     */
    @SuppressWarnings("rawtypes")
    public static <R> List<R> runInWaiting4Thread(Callable<R>... tasks) {
        final CountDownLatch latch = new CountDownLatch(tasks.length);
        // Synchronized because pool threads add to it concurrently; its initial capacity is the
        // task count.
        final List<R> result = Collections.synchronizedList(new ArrayList<>(tasks.length));
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        // When the caller has no process id, one global id is generated here so that every task in
        // the batch shares the same cache_node_prefix value.
        processId = processId == null ? GlobalIdUtil.genGlobalLongId() + "" : processId;
        // A second variable is needed because processId is reassigned above, and a lambda may
        // capture only an effectively final local.
        Object processId2 = processId;
        for (final Callable<R> task : tasks) {
            // The value returned by submit is not kept, so a failed task shows up to the caller
            // only as a missing result plus the logged error.
            threadPool4SyncOther.submit(() -> {
                try {
                    long start = System.currentTimeMillis();
                    if (isAllInOne) {
                        ThreadCache.put("all_in_one_thread", true);
                    }
                    hintAllInOneFlag(processId2);
                    R r = task.call();
                    result.add(r);
                    log.info(
                            String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

                    return r;
                } catch (Exception e1) {
                    log.error(e1);
                    throw new RuntimeException(e1);
                } finally {
                    // Counting down in finally lets a failing task still release the caller;
                    // otherwise a single exception would leave latch.await blocked.
                    latch.countDown();
                }
            }, createRequestContext());
        }
        try {
            // Blocks with no timeout until every task has counted down, so a task that never
            // returns keeps the caller waiting.
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt, tasks already submitted keep running, and the caller gets a
            // RuntimeException instead of any partial results.
            log.error(e);
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Same wait-for-all pattern on the adjust child task pool, for runners that return no result;
     * it also hands the caller's trace log to every worker.
     */
    public static void runInWaiting4AdjustChildTaskThread(IRunner... tasks) {
        final CountDownLatch latch = new CountDownLatch(tasks.length);
        // Passes a supplier that builds a global id string, in place of the explicit null check
        // used by runInWaiting4Thread.
        Object processId = ThreadCache.get("cache_node_prefix", () -> String.valueOf(GlobalIdUtil.genGlobalLongId()));
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        // Fetched once on the calling thread, and this one instance is shared by every task in the
        // batch.
        TraceLog tl_Log = TraceLogUtil.getLogInstance("redis");
        for (final IRunner task : tasks) {
            threadPool4AdjustChildTaskOper.submit(() -> {
                try {
                    long start = System.currentTimeMillis();
                    if (isAllInOne) {
                        ThreadCache.put("all_in_one_thread", true);
                    }
                    // 我们是子线程,从父线程日志实例获取TraceId
                    TraceLogUtil.set(tl_Log);
                    hintAllInOneFlag(processId);
                    task.doRun();
                    log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

                    // The returned empty string is discarded, since nothing reads the result of
                    // submit.
                    return "";
                } catch (Exception e1) {
                    log.error(e1);
                    throw new RuntimeException(e1);
                } finally {
                    latch.countDown();
                }
            }, createRequestContext());
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }

    public static void runInModelOlapThread(IRunner runner) {
        doExecute(threadPool4ModelOlap, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runInReportExportThread(IRunner runner) {
        doExecute(threadPool4ReportExport, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runInReportExportThread2(IRunner runner) {
        doExecute(threadPool4ReportExport2, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    /**
     * Same as runInWaiting4Thread but on the convert pool, whose core size of 5 limits how many
     * tasks of a batch run at once: twelve tasks run five at a time while the rest wait in the
     * queue.
     */
    @SuppressWarnings("rawtypes")
    public static <R> List<R> runInConvertWaiting4Thread(Callable<R>... tasks) {
        final CountDownLatch latch = new CountDownLatch(tasks.length);
        final List<R> result = Collections.synchronizedList(new ArrayList<>(tasks.length));
        Object processId = ThreadCache.get("cache_node_prefix");
        boolean isAllInOne = ThreadCache.exists("all_in_one_thread");
        processId = processId == null ? GlobalIdUtil.genGlobalLongId() + "" : processId;
        Object processId2 = processId;
        for (final Callable<R> task : tasks) {
            threadPool4SyncConvert.submit(() -> {
                try {
                    long start = System.currentTimeMillis();
                    if (isAllInOne) {
                        ThreadCache.put("all_in_one_thread", true);
                    }
                    hintAllInOneFlag(processId2);
                    R r = task.call();
                    result.add(r);
                    log.info(
                            String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

                    return r;
                } catch (Exception e1) {
                    log.error(e1);
                    throw new RuntimeException(e1);
                } finally {
                    latch.countDown();
                }
            }, createRequestContext());
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
        return result;
    }

    public static void runInAdjustOperThread(IRunner runner) {
        doExecute(threadPool4AdjustOper, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    /**
     * Runs on the pool sized by pool_AdjustDetailTask_MaxThread, 50 unless the property says
     * otherwise.
     */
    public static void runInAdjustDetailTaskThread(IRunner runner) {
        doExecute(threadPool_AdjustDetailTask, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    /**
     * Runs on the pool sized by pool_AdjustUnitWaiting_MaxThread, 150 unless the property says
     * otherwise.
     */
    public static void runInAdjustUnitWaitingThread(IRunner runner) {
        doExecute(threadPool_AdjustUnitWaiting, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runInIntegrateThread(IRunner runner) {
        doExecute(threadPoolIntegrateDetail, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runInIntegrateBatThread(IRunner runner) {
        doExecute(threadPoolIntegrateDetailBat, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runInGlIntegrateThread(IRunner runner) {
        doExecute(threadPool4glIntegrate, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runInCalAfterIntegrateThread(IRunner runner) {
        doExecute(threadPool4CalAfterIntegrate, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--runInCalAfterIntegrateThread--spentime-->%dms", Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));

        });
    }

    public static void runInUpdateTemplateLinkInfoThread(IRunner runner) {
        doExecute(threadPool4UpdateTplLinkInfo, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    /**
     * The merge pool holds 50 threads; further tasks wait in the unbounded queue instead of being
     * rejected.
     */
    public static void runInThreadForMerge(IRunner runner) {
        doExecute(threadPoolForMerge, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--merge--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runInThreadForMergeChk(IRunner runner) {
        doExecute(threadPoolForMergeCHK, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--mergechk--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    /**
     * General pool bcm_allInOne, fixed at 20 threads unless resized through its size key.
     */
    public static void runInThread(IRunner runner) {
        doExecute(threadPool, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runInThread4Detail(IRunner runner) {
        doExecute(threadPool4Detail, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runInThread4Unit(IRunner runner) {
        doExecute(threadPool4Unit, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    /**
     * Uses the separate waiting pool, 100 threads by default, so work sent here does not compete
     * for threads with runInThread4Unit.
     */
    public static void waitInThread4Unit(IRunner runner) {
        doExecute(threadPool4UnitWaiting, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runDataCollectThread(IRunner runner) {
        doExecute(threadPool4DataCollect, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runDataCollect4OrgThread(IRunner runner) {
        doExecute(threadPool4DataCollect4org, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void upgradeServiceThread(IRunner runner) {
        doExecute(threadUserPermDetail, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void upgradeModelThread(IRunner runner) {
        doExecute(threadModelPermUpgrade, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    /**
     * Waits for every task on the template link info pool and returns their results in completion
     * order. Unlike the other waiting methods, it carries no process id or all-in-one flag into
     * the workers, only the trace log.
     */
    @SuppressWarnings("rawtypes")
    public static <R> List<R> runInUpdateTemplateLinkInfoThreadForCallable(Callable<R>... tasks) {
        final CountDownLatch latch = new CountDownLatch(tasks.length);
        // Plays the same part as the synchronized list in the other waiting methods: pool threads
        // add to it concurrently, and the caller receives this list itself.
        final CopyOnWriteArrayList<R> result = new CopyOnWriteArrayList<>();
        TraceLog tl_Log = TraceLogUtil.getLogInstance("redis");
        for (final Callable<R> task : tasks) {
            threadPool4UpdateTplLinkInfo.submit(() -> {
                try {
                    // 我们是子线程,从父线程日志实例获取TraceId
                    TraceLogUtil.set(tl_Log);
                    long start = System.currentTimeMillis();
                    R r = task.call();
                    result.add(r);
                    log.info(
                            String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
                    return r;
                } catch (Exception e1) {
                    log.error(e1);
                    throw new RuntimeException(e1);
                } finally {
                    // The shared trace log is closed in each task's finally, so close runs once
                    // per task rather than once per batch.
                    latch.countDown();
                    tl_Log.close();
                }
            }, createRequestContext());
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
        return result;
    }

    public static void runRulesAsyncThread(IRunner runner) {
        doExecute(threadPoolRuleExec, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--batchRules--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    public static void runAuditLogsAsyncThread(IRunner runner) {
        doExecute(threadAuditLogs, () -> {
            long start = System.currentTimeMillis();

            runner.doRun();
            log.info(String.format("%s--bcm--batchRules--spendtime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));

        });
    }

    /**
     * Every fire-and-forget method ends here. The task is queued together with a RequestContext
     * built now on the submitting thread, and the call returns without waiting.
     */
    private static void doExecute(ThreadPool threadPool, Runnable runner) {
        threadPool.execute(runner, createRequestContext());
    }

    /**
     * 这里仅构造线程上下文
     */
    public static RequestContext createRequestContext() {
        // Builds a new pool context and copies only the client and login IP from
        // RequestContext.get() on the calling thread. Because it is passed as a submit argument,
        // it runs on the submitting thread, once per task.
        RequestContext copy = RequestContextCreator.createForThreadPool();
        copy.setClient(RequestContext.get().getClient());
        copy.setLoginIP(RequestContext.get().getLoginIP());
        return copy;
    }

    /**
     * Stores the id as a string under cache_node_prefix, so a Long 1001 becomes "1001"; null, or a
     * value whose toString is empty, leaves the cache untouched.
     */
    private static void hintAllInOneFlag(Object processId) {
        if (processId != null && StringUtils.isNotEmpty(processId.toString())) {
            ThreadCache.put("cache_node_prefix", processId + "");
        }
    }

    /**
     * Returns the unwrapped executor registered under the exact pool name, e.g.
     * "bcm_allInOne_merge", which is the same object the static block resizes; a name never
     * created gives null.
     */
    public static ThreadPoolExecutor getTreadPoolByName(String name) {
        return ThreadPoolExecutorHolder.get(name);
    }

}
