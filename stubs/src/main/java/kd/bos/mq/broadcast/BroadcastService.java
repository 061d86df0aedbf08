// Stand-in for the host platform's broadcast: every node of the app runs the named static method
// with the parameters; this process is the only node, so it runs here, on the calling thread. A
// method that fails is logged, as a node's failure would be.
package kd.bos.mq.broadcast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BroadcastService {

    private static final Log LOG = LogFactory.getLog(BroadcastService.class);

    private BroadcastService() {
    }

    public static void broadcastMessage(String className, String methodName, Object[] params) {
        Method m = find(className, methodName, params);
        try {
            m.invoke(null, params);
        } catch (InvocationTargetException e) {
            LOG.error("broadcast " + className + "." + methodName + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new KDBizException("broadcast " + className + "." + methodName + ": " + e.getMessage());
        }
    }

    public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
        broadcastMessage(className, methodName, params);
    }

    private static Method find(String className, String methodName, Object[] params) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDBizException("broadcast receiver not found: " + className);
        }
        int count = params == null ? 0 : params.length;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == count) {
                return m;
            }
        }
        throw new KDBizException("broadcast receiver has no static " + methodName + ": " + className);
    }
}
