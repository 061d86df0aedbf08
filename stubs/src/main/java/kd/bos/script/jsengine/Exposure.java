// Stand-in for the host platform's script exposure rules: which methods of a Java class scripts
// may call. A class marked @KSObject (itself or a superclass) shows only its @KSMethod methods, or
// all its own public methods when it marks none; any other class shows its public members except
// those of java.lang.Object's reflection and locking. A method with one Object[] parameter takes the
// script's argument list.
package kd.bos.script.jsengine;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.ScriptFunction;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

final class Exposure {

    private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList("getClass", "wait", "notify", "notifyAll"));

    private static final ConcurrentHashMap<Class<?>, Exposure> CACHE = new ConcurrentHashMap<>();

    /** True for a @KSObject class: only the names in {@link #methods} are visible. */
    final boolean restricted;

    /** The method names scripts may call (all public ones for an unrestricted class). */
    final Set<String> methods = new HashSet<>();

    /** Method names with an overload taking a ScriptFunction: script functions passed are adapted. */
    final Set<String> takingFunctions = new HashSet<>();

    /**
     * Method names with an overload whose one parameter is Object[] (not declared varargs) and no
     * varargs overload: it takes the script's argument list. Mapped to the argument counts the
     * name's other overloads take.
     */
    final Map<String, Set<Integer>> takingArgList = new HashMap<>();

    private Exposure(Class<?> type) {
        restricted = isKSObject(type);
        Set<String> annotated = new HashSet<>();
        Set<String> own = new HashSet<>();
        for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || HIDDEN.contains(m.getName())) {
                continue;
            }
            if (Arrays.stream(m.getParameterTypes()).anyMatch(ScriptFunction.class::equals)) {
                takingFunctions.add(m.getName());
            }
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == Object[].class && !m.isVarArgs()) {
                takingArgList.computeIfAbsent(m.getName(), k -> new HashSet<>());
            }
            if (m.getDeclaringClass() != Object.class) {
                own.add(m.getName());
            }
            if (isAnnotated(type, m)) {
                annotated.add(m.getName());
            }
        }
        if (!restricted) {
            for (Method m : type.getMethods()) {
                if (!HIDDEN.contains(m.getName())) {
                    methods.add(m.getName());
                }
            }
        } else {
            methods.addAll(annotated.isEmpty() ? own : annotated);
        }
        takingArgList.keySet().retainAll(methods);
        for (Method m : type.getMethods()) {
            Set<Integer> others = takingArgList.get(m.getName());
            if (others != null && !Modifier.isStatic(m.getModifiers())
                    && !(m.getParameterCount() == 1 && m.getParameterTypes()[0] == Object[].class)) {
                others.add(m.getParameterCount());
            }
        }
        // a name with a varargs overload is left to the engine's own varargs calls
        for (Method m : type.getMethods()) {
            if (m.isVarArgs() && !Modifier.isStatic(m.getModifiers())) {
                takingArgList.remove(m.getName());
            }
        }
    }

    static Exposure of(Class<?> type) {
        return CACHE.computeIfAbsent(type, Exposure::new);
    }

    static boolean isKSObject(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(KSObject.class)) {
                return true;
            }
        }
        return false;
    }

    /** The method, or the one it overrides in a superclass or interface, carries @KSMethod. */
    private static boolean isAnnotated(Class<?> type, Method m) {
        if (m.isAnnotationPresent(KSMethod.class)) {
            return true;
        }
        Set<Class<?>> seen = new HashSet<>();
        return isAnnotatedIn(type, m, seen);
    }

    private static boolean isAnnotatedIn(Class<?> c, Method m, Set<Class<?>> seen) {
        if (c == null || c == Object.class || !seen.add(c)) {
            return false;
        }
        try {
            Method d = c.getDeclaredMethod(m.getName(), m.getParameterTypes());
            if (d.isAnnotationPresent(KSMethod.class)) {
                return true;
            }
        } catch (NoSuchMethodException e) {
            // not declared at this level; look further up
        }
        if (isAnnotatedIn(c.getSuperclass(), m, seen)) {
            return true;
        }
        for (Class<?> i : c.getInterfaces()) {
            if (isAnnotatedIn(i, m, seen)) {
                return true;
            }
        }
        return false;
    }
}
