package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 批量处理帮助类：分批消费、并行处理并等待、在工作线程上同步执行。
 */
public class BatchProcessHelper {

    private static final AtomicInteger THREAD_NO = new AtomicInteger(0);

    private static final ExecutorService POOL;

    static {
        // Four threads with an unbounded queue, so submit never rejects and extra jobs wait their
        // turn. Daemon threads do not keep the JVM running.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r, "/fi/bcm/computing/batchprocesshelper-" + THREAD_NO.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        // Lets even the core threads exit after 60 idle seconds.
        executor.allowCoreThreadTimeOut(true);
        POOL = executor;
    }

    private BatchProcessHelper() {
    }

    /**
     * Hands the items to the consumer in consecutive batches of at most batchSize, in order.
     */
    public static <T> void batchConsume(Collection<T> items, int batchSize, Consumer<List<T>> consumer) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // A batch size below 1 is treated as 1. Example: 5 items with size 2 give batches of 2, 2
        // and 1.
        int size = Math.max(batchSize, 1);
        List<T> batch = new ArrayList<>(Math.min(size, items.size()));
        for (T item : items) {
            batch.add(item);
            if (batch.size() == size) {
                consumer.accept(batch);
                // Each batch is a fresh list, so the consumer may keep the one it got.
                batch = new ArrayList<>(size);
            }
        }
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }

    /**
     * Runs the task for every item on the pool, each as its own job, and waits for all of them
     * within timeoutSeconds in total. The first failure is thrown once all jobs have ended; when
     * time runs out, the unfinished jobs are cancelled and a timeout error is thrown.
     */
    public static <T> void handle(Collection<T> items, Function<T, ?> task, int timeoutSeconds) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // The request context is per thread, so it is captured here and set on each worker before
        // its task runs.
        RequestContext rc = RequestContext.get();
        List<Future<?>> futures = new ArrayList<>(items.size());
        for (T item : items) {
            futures.add(POOL.submit(() -> {
                RequestContext.set(rc);
                return task.apply(item);
            }));
        }
        // There is one deadline for all jobs, not one per job. Once it has passed, get waits 0 ns,
        // and only jobs already finished still count.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        RuntimeException failure = null;
        for (Future<?> future : futures) {
            try {
                future.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (TimeoutException e) {
                // Cancelling jobs that have already ended has no effect.
                futures.forEach(f -> f.cancel(true));
                throw new KDBizException(String.format(ResManager.loadKDString("批量处理超时（%s秒）。", "BatchProcessHelper_0",
                        "fi-bcm-computing", new Object[0]), timeoutSeconds));
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the jobs are cancelled and the error is
                // thrown.
                Thread.currentThread().interrupt();
                futures.forEach(f -> f.cancel(true));
                throw new KDBizException(e.getMessage());
            } catch (ExecutionException e) {
                // Later failures are dropped, but the loop keeps waiting so that every job has
                // ended before the first failure is thrown.
                if (failure == null) {
                    failure = asRuntime(e.getCause());
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Runs the task on a pool thread with the caller's request context and waits until it ends;
     * what the task throws is thrown here.
     */
    public static void handleSync(Runnable runnable) {
        RequestContext rc = RequestContext.get();
        Future<?> future = POOL.submit(() -> {
            RequestContext.set(rc);
            runnable.run();
        });
        try {
            // There is no timeout here: this waits for as long as the task runs.
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            future.cancel(true);
            throw new KDBizException(e.getMessage());
        } catch (ExecutionException e) {
            throw asRuntime(e.getCause());
        }
    }

    private static RuntimeException asRuntime(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        // Errors are rethrown as they are. Checked causes become a KDBizException with their
        // message, and a missing cause gives an empty message.
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new KDBizException(t == null ? "" : t.getMessage());
    }
}
