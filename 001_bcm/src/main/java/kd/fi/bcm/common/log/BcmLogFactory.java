package kd.fi.bcm.common.log;

import kd.bos.logging.LogFactory;

/**
 * 合并报表日志工厂：带计时的日志
 */
public class BcmLogFactory {

    private BcmLogFactory() {
    }

    /**
     * 计时日志；耗时只在调试模式下附在 xxxEnd 的消息后
     */
    public static WatchLogger getWatchLogInstance(Class<?> type) {
        // Each call returns a new WatchLogger, so start times are never shared with loggers from
        // other calls.
        return new WatchLogger(LogFactory.getLog(type), false);
    }

    /**
     * @param watch 为 true 时 xxxEnd 的消息总附上耗时，否则只在调试模式下附上
     */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> type) {
        return new WatchLogger(LogFactory.getLog(type), watch);
    }
}
