// Stand-in for the host platform's thread life-cycle manager: the executor is kept as it is (the
// platform tracks its threads; here nothing needs tracking).
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return executor;
    }
}
