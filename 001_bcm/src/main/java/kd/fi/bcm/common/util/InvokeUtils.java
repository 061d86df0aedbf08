/*
 * Calls a public static method by class and method name, choosing it from the runtime types of the
 * arguments. invokeStaticMethod loads the class, find picks a matching method through accepts and
 * wrap, and lookup failures become KDBizException while runtime exceptions and errors thrown by
 * the target surface unchanged.
 */
package kd.fi.bcm.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按类名调用静态方法（调用不在本模块的实现）
 */
public class InvokeUtils {

    private InvokeUtils() {
    }

    /**
     * 调用类的公共静态方法：按名称与参数个数、参数类型选出；方法抛出的运行时异常原样抛出
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] params) {
        // Null params means no arguments, so only zero-parameter methods match.
        Object[] args = params == null ? new Object[0] : params;
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到类%s。", "InvokeUtils_0", "fi-bcm-common", new Object[0]), className));
        }
        Method method = find(type, methodName, args);
        try {
            // The receiver is null because only static methods are selected.
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            // A checked exception from the target is reduced to its message.
            throw new KDBizException(cause.getMessage());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static Method find(Class<?> type, String methodName, Object[] args) {
        // getMethods lists public methods, inherited ones included, in no fixed order, so when two
        // overloads both accept the arguments either may be chosen.
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && accepts(m, args)) {
                return m;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("找不到方法%1$s.%2$s。", "InvokeUtils_1", "fi-bcm-common", new Object[0]),
                type.getName(), methodName));
    }

    private static boolean accepts(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Matching is by runtime instance with no widening: a Long fits long or Object, but an
            // Integer does not fit long.
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
            // Null fits any reference parameter but no primitive one, as it cannot be unboxed.
            if (args[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        // Only char is left among the primitive parameter types.
        return Character.class;
    }
}
