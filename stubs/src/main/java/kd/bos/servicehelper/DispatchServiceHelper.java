// Stand-in for the host platform's service dispatch: finds a microservice by its name in the service
// registrations on the class path (services/dispatch.txt, lines "Name=implementation.Class", the
// program's own services and the stand-ins for other products' services) and calls the method of that
// name on one shared instance.
package kd.bos.servicehelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static final String REGISTRY = "services/dispatch.txt";

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();
    private static volatile Map<String, String> registry;

    private DispatchServiceHelper() {
    }

    /**
     * In this stub cloudId and appId are ignored, so a service is found by its name alone and the
     * call runs in this process by reflection, whereas the platform uses them to route the call to
     * that app's service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = getService(serviceName);
        return invoke(service, findMethod(service.getClass(), methodName, args.length), args);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return invokeBizService("bos", appId, serviceName, methodName, args);
    }

    /** The shared instance of the service registered under the name. */
    public static Object getService(String serviceName) {
        String impl = registry().get(serviceName);
        if (impl == null) {
            throw new KDBizException("No service is registered as " + serviceName + " in " + REGISTRY);
        }
        return INSTANCES.computeIfAbsent(impl, name -> {
            try {
                return Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(e.toString());
            }
        });
    }

    public static Method findMethod(Class<?> type, String methodName, int argCount) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == argCount) {
                return m;
            }
        }
        throw new KDBizException("The service " + type.getName() + " has no method " + methodName + " of " + argCount + " arguments");
    }

    private static Object invoke(Object service, Method method, Object[] args) {
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.toString());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.toString());
        }
    }

    private static Map<String, String> registry() {
        if (registry == null) {
            Map<String, String> map = new HashMap<>();
            try {
                Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources(REGISTRY);
                while (urls.hasMoreElements()) {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                        r.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#") && l.contains("="))
                                .forEach(l -> map.put(l.substring(0, l.indexOf('=')).trim(), l.substring(l.indexOf('=') + 1).trim()));
                    }
                }
            } catch (IOException e) {
                throw new KDBizException(e.toString());
            }
            registry = map;
        }
        return registry;
    }
}
