// Stand-in for the host platform's thread pool implementation over an executor: each task runs
// with a copy of the request context it was submitted with, and the worker's context is put back
// afterwards.
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {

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
        executor.execute(() -> {
            try {
                c.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public Future<?> submit(Runnable task) {
        return executor.submit(withContext(() -> {
            task.run();
            return null;
        }, RequestContext.get()));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    @Override
    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        return executor.submit(withContext(task, context));
    }

    @Override
    public void close() {
        executor.shutdown();
        if (onClose != null) {
            onClose.accept(this);
        }
    }
}
