// Stand-in for the host platform's thread pool: tasks run on a java.util.concurrent executor with
// the request context of the submitting thread (or the one given).
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    void execute(Runnable task);

    void execute(Runnable task, RequestContext context);

    Future<?> submit(Runnable task);

    <T> Future<T> submit(Callable<T> task);

    <T> Future<T> submit(Callable<T> task, RequestContext context);

    void close();
}
