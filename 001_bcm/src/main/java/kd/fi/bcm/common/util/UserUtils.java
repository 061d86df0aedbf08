/*
 * Reads the current user's id from the request context.
 */
package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;

/**
 * 当前用户
 */
public class UserUtils {

    private UserUtils() {
    }

    public static Long getUserId() {
        RequestContext rc = RequestContext.get();
        // With no request context the id is 0 rather than null.
        return rc == null ? 0L : rc.getCurrUserId();
    }
}
