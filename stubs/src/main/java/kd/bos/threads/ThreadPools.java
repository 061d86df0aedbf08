// Stand-in for the host platform's thread pool factory: named fixed pools of daemon threads.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.impl.ThreadPoolImpl;

public class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        AtomicInteger n = new AtomicInteger();
        return new ThreadPoolImpl(Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
    }
}
