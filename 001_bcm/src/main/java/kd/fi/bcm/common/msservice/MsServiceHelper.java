package kd.fi.bcm.common.msservice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * Calls the application's microservices: by service name through the platform's dispatch, or on a
 * class named by its path.
 */
public class MsServiceHelper {

    /** The consolidation service that consolidates one merge node. */
    public static final String CSL_SERVICE = "CslMsService";

    private MsServiceHelper() {
    }

    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
    }

    /** Calls methodName on a new instance of the class at clazzPath (serviceName names it in messages). */
    public static Object invokeBizServiceByGivenClassPath(String cloudId, String appId, String clazzPath,
            String serviceName, String methodName, Object... args) {
        Object service;
        try {
            // A fresh instance on every call, so no state carries over between calls. The class
            // needs an accessible no-argument constructor; any reflective failure here ends as
            // KDBizException.
            service = Class.forName(clazzPath).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format("service %s (%s) of %s.%s cannot be made: %s", serviceName, clazzPath,
                    cloudId, appId, e));
        }
        Method method = null;
        // Only public methods, inherited ones included, are matched, and by name and argument
        // count alone. When several match, the last one listed wins. Argument types are checked
        // only when invoke runs.
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                method = m;
            }
        }
        if (method == null) {
            throw new KDBizException(String.format("service %s (%s) has no method %s of %d arguments", serviceName, clazzPath,
                    methodName, args.length));
        }
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions from the service pass through unchanged; checked exceptions and
            // errors become a KDBizException carrying only their text.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.toString());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.toString());
        }
    }

    /** Drops this node's temporary caches (outlines and members) made under the consolidation run's progress id. */
    public static void invalidateAllCurrOutlineCache(String progressId) {
        GlobalCacheServiceHelper.invalidateAllCurrentCache(progressId);
    }

    /** Has every application node drop its temporary caches made under the progress id. */
    public static void invokeInvalidateOutlineCache(String progressId) {
        // Unlike invalidateAllCurrOutlineCache, which clears this node alone, this reaches every
        // node through the broadcast.
        BroadcastService.broadcastMessage(GlobalCacheServiceHelper.class.getName(), "invalidateAllCurrentCache",
                new Object[] {progressId});
    }

    /** Consolidates one merge node (its JSON) in the execution context (its JSON) on the consolidation service. */
    public static void invokeCslService(String ctx, String node) {
        invokeService("fi", "bcm", CSL_SERVICE, "executeService", ctx, node);
    }
}
