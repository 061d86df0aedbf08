// Stand-in for the host platform's trace id generator.
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

    private TraceIdUtil() {
    }

    public static String createTraceIdString() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
