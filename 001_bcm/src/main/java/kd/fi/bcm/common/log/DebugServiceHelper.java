package kd.fi.bcm.common.log;

/**
 * 调试模式：系统参数 fi.bcm.debug 为 true 时开启
 */
public class DebugServiceHelper {

    private DebugServiceHelper() {
    }

    /**
     * Reads the fi.bcm.debug system property on every call. Only true, in any letter case, turns
     * debug mode on.
     */
    public static boolean isDebugModel() {
        return Boolean.parseBoolean(System.getProperty("fi.bcm.debug", "false"));
    }
}
