// Stand-in for the host platform's factory of its services by interface.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one instance of each platform service, found by its interface: a registered one, else the
 * class named after the interface in its package (IXxxService gives XxxServiceImpl).
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.computeIfAbsent(type, ServiceFactory::create);
    }

    private static Object create(Class<?> type) {
        String simple = type.getSimpleName();
        if (simple.length() > 1 && simple.charAt(0) == 'I' && Character.isUpperCase(simple.charAt(1))) {
            simple = simple.substring(1);
        }
        String name = type.getPackage().getName() + "." + simple + "Impl";
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service for " + type.getName() + " (" + name + ")", e);
        }
    }
}
