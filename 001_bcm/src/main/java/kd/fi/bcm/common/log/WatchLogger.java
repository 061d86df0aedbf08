/*
 * Wraps a Log and times work per thread. The start time lives in a ThreadLocal, so startWatch and
 * the matching infoEnd or errorEnd must run on the same thread.
 */
package kd.fi.bcm.common.log;

import kd.bos.logging.Log;

/**
 * 计时日志：startWatch 记下当前线程的起始时间，xxxEnd 输出消息并附上自起始以来的耗时
 */
public class WatchLogger {

    private final Log log;
    private final boolean watch;
    /**
     * Each thread sees only its own start time; calling startWatch again overwrites it.
     */
    private final ThreadLocal<Long> start = new ThreadLocal<>();

    WatchLogger(Log log, boolean watch) {
        this.log = log;
        this.watch = watch;
    }

    /**
     * 开始计时（当前线程）
     */
    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    /**
     * 自 startWatch 以来的毫秒数；未开始计时为 0
     */
    public long getCostTime() {
        Long begin = start.get();
        // With no start on this thread the cost is 0. For example, infoEnd before any startWatch
        // logs cost:0ms when timing is shown.
        return begin == null ? 0L : System.currentTimeMillis() - begin;
    }

    private String withCost(String message) {
        // The cost is appended when watch is set or debug mode is on; with both off the message
        // passes through unchanged.
        if (!watch && !DebugServiceHelper.isDebugModel()) {
            return message;
        }
        return message + " cost:" + getCostTime() + "ms";
    }

    public void info(String message) {
        log.info(message);
    }

    public void infoEnd(String message) {
        log.info(withCost(message));
    }

    public void warn(String message) {
        log.warn(message);
    }

    public void error(String message) {
        log.error(message);
    }

    public void error(String message, Throwable t) {
        log.error(message, t);
    }

    public void error(Throwable t) {
        log.error(t);
    }

    public void errorEnd(String message) {
        log.error(withCost(message));
    }
}
