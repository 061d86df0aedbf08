// Stand-in for the host platform's broadcast: every node of the app runs the named static method
// with the parameters; this process is the only node, so it runs here, on the calling thread. A
// receiver that is missing or fails is logged, as a node's failure would be: the sender never
// sees it. Every broadcast is kept (getBroadcasts: app, class, method, parameters) until reset.
package kd.bos.mq.broadcast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BroadcastService {

    private static final Log LOG = LogFactory.getLog(BroadcastService.class);
    private static final List<Object[]> SENT = new CopyOnWriteArrayList<>();

    private BroadcastService() {
    }

    public static void broadcastMessage(String className, String methodName, Object[] params) {
        broadcastMessageWithApp(null, className, methodName, params);
    }

    public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
        SENT.add(new Object[]{appId, className, methodName, params});
        Method m = find(className, methodName, params);
        if (m == null) {
            return;
        }
        try {
            m.invoke(null, params);
        } catch (InvocationTargetException e) {
            LOG.error("broadcast " + className + "." + methodName + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            LOG.error("broadcast " + className + "." + methodName + " not callable", e);
        }
    }

    private static Method find(String className, String methodName, Object[] params) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LOG.error("broadcast receiver not found: " + className);
            return null;
        }
        int count = params == null ? 0 : params.length;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == count) {
                return m;
            }
        }
        LOG.error("broadcast receiver has no static " + methodName + ": " + className);
        return null;
    }

    /** The broadcasts sent so far: app id (null for every app), class, method, parameters. */
    public static List<Object[]> getBroadcasts() {
        return new ArrayList<>(SENT);
    }

    public static void reset() {
        SENT.clear();
    }
}
