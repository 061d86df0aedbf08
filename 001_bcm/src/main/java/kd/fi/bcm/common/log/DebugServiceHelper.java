package kd.fi.bcm.common.log;

import kd.bos.cache.ThreadCache;

/**
 * 调试模式：系统参数 fi.bcm.debug 为 true，或当前线程开启了调试
 */
public class DebugServiceHelper {

    private static final String THREAD_KEY = "bcm_debug_model";

    private DebugServiceHelper() {
    }

    public static boolean isDebugModel() {
        if (Boolean.parseBoolean(System.getProperty("fi.bcm.debug", "false"))) {
            return true;
        }
        Object flag = ThreadCache.get(THREAD_KEY);
        return Boolean.TRUE.equals(flag);
    }

    /**
     * 对当前线程开启或关闭调试模式
     */
    public static void setDebugModel(boolean debug) {
        ThreadCache.put(THREAD_KEY, debug);
    }
}
