package kd.fi.bcm.business.util;

import java.util.function.Supplier;

import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 时间日志工具类
 **/
public class WatchLoggerUtil {

    /**
     * debug模式下打印消息
     * @param log 日志类
     * @param msg 日志消息
     */
    public static void debug(WatchLogger log, String msg) {
        // Nothing is written unless debug mode is on.
        if (isDebug()) {
            log.info(msg);
        }
    }

    /**
     * debug模式下打印消息并计算时间
     * @param log 日志类
     * @param msg 日志消息
     */
    public static void debugEnd(WatchLogger log, String msg) {
        if (isDebug()) {
            log.infoEnd(msg);
        }
    }

    /**
     * 计算时间并打印日志
     * @param log 日志类
     * @param runnable 执行方法
     * @param msg 日志消息
     */
    public static void logTime(WatchLogger log, Runnable runnable, String msg) {
        // The watch starts right before the task, so infoEnd reports only the task's duration. If
        // the task throws, infoEnd is skipped and the exception propagates.
        log.startWatch();
        runnable.run();
        log.infoEnd(msg);
    }

    /**
     * 计算时间并打印日志
     * @param log 日志类
     * @param supplier 执行方法
     * @param msg 日志消息
     */
    public static <T> T  logTime(WatchLogger log, Supplier<T> supplier, String msg) {
        // This works the same as the Runnable overload and returns the supplier's result.
        log.startWatch();
        T result = supplier.get();
        log.infoEnd(msg);
        return result;
    }

    /**
     * 返回debug模式标识
     * @return 是否debug模式
     */
    public static boolean isDebug() {
        return DebugServiceHelper.isDebugModel();
    }
}
