/*
 * Runs work under a RequestContext bound to the current thread, and rebuilds that context for
 * another user.
 */
package kd.fi.bcm.common.util;

import java.util.function.Consumer;

import kd.bos.context.RequestContext;

public class RequestContextUtil {

    /**
     * 支持多线程获取request上下文
     *
     * @param rctx
     * @param consumer
     */
    public static void runWithCtx(RequestContext rctx, Consumer<RequestContext> consumer) {
        // A context already bound to the thread wins and rctx is ignored; only a context set here
        // is cleared afterwards.
        if (RequestContext.get() != null) {
            consumer.accept(RequestContext.get());
        } else {
            RequestContext.set(rctx);
            try {
                consumer.accept(rctx);
            } finally {
                // Clears the context it set, whether the consumer returns normally or throws.
                RequestContext.set(null);
            }
        }
    }

    /**
     * 以指定用户重置当前上下文
     * @param userId
     */
    public static void resetContext(String userId) {
        // Copies tenant, account, request, trace and login IP from the current context and swaps
        // in userId. A thread with no bound context fails with NullPointerException on the first
        // getter.
        RequestContext rctx = RequestContext.get();
        final RequestContext newctx = RequestContext.create(false);
        newctx.setTenantId(rctx.getTenantId());
        newctx.setAccountId(rctx.getAccountId());
        newctx.setUserId(userId);
        newctx.setRequestId(rctx.getRequestId());
        newctx.setTraceId(rctx.getTraceId());
        newctx.setLoginIP(rctx.getLoginIP());
        RequestContext.set(newctx);
    }
}
