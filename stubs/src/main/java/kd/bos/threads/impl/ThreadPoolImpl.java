// Stand-in for the host platform's thread pool implementation over an executor: each task runs
// with a copy of the request context it was submitted with, and the worker's context is put back
// afterwards. The tasks of every pool not yet ended are counted, so that the start can wait for
// them before it ends.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {

    private static final Object LOCK = new Object();
    private static int pending;

    private final ExecutorService executor;
    private final Consumer<Object> onClose;

    public ThreadPoolImpl(ExecutorService executor) {
        this(executor, null, null);
    }

    @SuppressWarnings("unchecked")
    public ThreadPoolImpl(ExecutorService executor, OperationContext operationContext, Consumer<?> onClose) {
        this.executor = executor;
        this.onClose = (Consumer<Object>) onClose;
    }

    /** Waits until every task submitted to a pool, also those submitted meanwhile by such tasks, has ended. */
    public static void awaitSubmitted() throws InterruptedException {
        synchronized (LOCK) {
            while (pending > 0) {
                LOCK.wait();
            }
        }
    }

    private static void ended() {
        synchronized (LOCK) {
            if (--pending == 0) {
                LOCK.notifyAll();
            }
        }
    }

    /** The task as submitted: counted until it ends (or the executor refuses it). */
    private static <T> T submitted(Supplier<T> submit) {
        synchronized (LOCK) {
            pending++;
        }
        try {
            return submit.get();
        } catch (RuntimeException e) {
            ended();
            throw e;
        }
    }

    private static <T> Callable<T> withContext(Callable<T> task, RequestContext context) {
        RequestContext rc = context == null ? null : RequestContext.copy(context);
        return () -> {
            RequestContext before = RequestContext.peek();
            if (rc != null) {
                RequestContext.bind(rc);
            }
            try {
                return task.call();
            } finally {
                ThreadCache.clear();
                RequestContext.bind(before);
                ended();
            }
        };
    }

    @Override
    public void execute(Runnable task) {
        execute(task, RequestContext.get());
    }

    @Override
    public void execute(Runnable task, RequestContext context) {
        Callable<Object> c = withContext(() -> {
            task.run();
            return null;
        }, context);
        submitted(() -> {
            executor.execute(() -> {
                try {
                    c.call();
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            return null;
        });
    }

    @Override
    public Future<?> submit(Runnable task) {
        return submitted(() -> executor.submit(withContext(() -> {
            task.run();
            return null;
        }, RequestContext.get())));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        return submitted(() -> executor.submit(withContext(task, context)));
    }

    @Override
    public void close() {
        executor.shutdown();
        if (onClose != null) {
            onClose.accept(this);
        }
    }
}
