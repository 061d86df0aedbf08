package kd.fi.bcm.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * The application's error codes and their message patterns (arguments as the callers pass them).
 */
public class FiBcmErrorCode {

    /**
     * Each value holds the Chinese message pattern first and its resource key in fi-bcm-common
     * second; create reads them in that order.
     */
    private static final Map<String, String[]> PATTERNS = new HashMap<>(8);

    static {
        PATTERNS.put("fi.bcm.paramOverLimit", new String[] {"函数%1$s的参数不能超过%2$s个。", "FiBcmErrorCode_0"});
        PATTERNS.put("fi.bcm.paramLessLimit", new String[] {"函数%1$s的参数不能少于%2$s个。", "FiBcmErrorCode_1"});
        PATTERNS.put("fi.bcm.scriptParamError", new String[] {"脚本函数参数错误，请检查。", "FiBcmErrorCode_2"});
        PATTERNS.put("fi.bcm.periodFlowStatusError",
                new String[] {"组织%1$s在%2$s年%3$s期%4$s情景下的流程状态不允许执行。", "FiBcmErrorCode_3"});
    }

    private FiBcmErrorCode() {
    }

    /** The error code of a code name with its message pattern; an unknown code has the code as its message. */
    public static ErrorCode create(String code) {
        String[] pattern = PATTERNS.get(code);
        if (pattern == null) {
            // An unknown code still yields an error code: its message is the code name itself,
            // with no pattern to fill.
            return new ErrorCode(code, code);
        }
        // The %n$s placeholders are left in the message for the caller's arguments.
        return new ErrorCode(code, ResManager.loadKDString(pattern[0], pattern[1], "fi-bcm-common", new Object[0]));
    }
}
