/*
 * Runs tasks asynchronously on one shared pool built once when the class loads. Its one public
 * method, handleAsync, hands each task to that pool together with the caller's RequestContext.
 */
package kd.fi.bcm.common.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;

/**
 * <h1>批量执行的帮助类</h1>
 */
public class BatchProcessHelper {

    private static ThreadPool ASYNC_THREAD_POOL;

    static {
        // Four core threads, eight at most, and a 60-second idle limit. The queue is unbounded, so
        // once the four core threads are busy, extra tasks wait in it rather than starting more
        // threads.
        ThreadPoolExecutor executorService = new ThreadPoolExecutor(4,
                8, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {

                    private AtomicInteger atomicInteger = new AtomicInteger(0);
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "/fi/bcm/common/batchprocesshelper/async-" + atomicInteger.incrementAndGet());
                    }
                }
        );
        // Core threads may also exit after 60 idle seconds, so the pool can shrink to zero
        // threads.
        executorService.allowCoreThreadTimeOut(true);
        ASYNC_THREAD_POOL = new ThreadPoolImpl(
                ThreadLifeCycleManager.wrapExecutorService(executorService)
                , OperationContext.get(), x -> {});
    }

    public static void handleAsync(Runnable runnable){
        ASYNC_THREAD_POOL.execute(runnable, RequestContext.get());
    }
}
