/*
 * Counts script objects per simple class name in a per-thread map stored in ThreadCache under one
 * key. proxyWithAuditEvent checks the constructor signature before counting, outputAuditStatistics
 * reads the counts, and clearCurrent drops them. Counts left by an earlier rule on the same thread
 * remain until clearCurrent is called.
 */
package kd.fi.bcm.computing.bizrule.log;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.cache.ThreadCache;

/**
 * 业务规则审计：记录一条规则执行中创建的脚本对象（内置函数对象、维度、成员），按类统计。
 * <p>
 * 每个经由 proxyWithAuditEvent 交给脚本的对象记一次审计事件；对象本身原样交回（脚本引擎按
 * 对象的实际类暴露其方法）。统计按线程保存，规则执行结束时由 clearCurrent 清空。
 */
public class AuditLogHelper {

    /**
     * ThreadCache key of the per-thread map from class name to count.
     */
    private static final String KEY = "bcm_bizrule_audit_statistics";

    private AuditLogHelper() {
    }

    /**
     * Records the creation of a script object built with the given constructor arguments and hands
     * the object back. The argument types must name a constructor of the object's class, and the
     * arguments must fit them; otherwise an IllegalArgumentException is thrown.
     */
    public static Object proxyWithAuditEvent(Object target, Class<?>[] argTypes, Object[] args) {
        if (target == null) {
            throw new IllegalArgumentException("audit target is null");
        }
        Class<?> clazz = target.getClass();
        Constructor<?> constructor;
        try {
            // getConstructor finds only public constructors, so a non-public one with these types
            // also ends up in the exception below.
            constructor = clazz.getConstructor(argTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(String.format("%s has no constructor %s", clazz.getName(), Arrays.toString(argTypes)), e);
        }
        // A null args array is rejected even when the constructor takes no arguments.
        if (args == null || args.length != constructor.getParameterCount()) {
            throw new IllegalArgumentException(String.format("%s constructor needs %d arguments", clazz.getName(), constructor.getParameterCount()));
        }
        for (int i = 0; i < args.length; i++) {
            Class<?> type = argTypes[i];
            // A null argument fits any reference type but no primitive. Otherwise the boxed type
            // must accept the value: an Integer passes for int.class, but a Long does not.
            if (args[i] == null ? type.isPrimitive() : !box(type).isInstance(args[i])) {
                throw new IllegalArgumentException(String.format("argument %d of %s does not fit %s", i, clazz.getName(), type.getName()));
            }
        }
        // Nothing is counted unless every check has passed; two calls for the same class give
        // "Name:2".
        current().merge(clazz.getSimpleName(), 1, Integer::sum);
        return target;
    }

    /**
     * E.g. "ScriptDimension:2, ScriptMemberEntityNode:14"; empty when nothing was recorded.
     */
    public static String outputAuditStatistics() {
        StringJoiner sj = new StringJoiner(", ");
        // The map is a TreeMap, so entries come out ordered by class name.
        current().forEach((cls, count) -> sj.add(cls + ":" + count));
        return sj.toString();
    }

    public static void clearCurrent() {
        ThreadCache.remove(KEY);
    }

    private static Map<String, Integer> current() {
        // The supplier gives a new empty TreeMap when this thread has no map under the key.
        return ThreadCache.get(KEY, TreeMap::new);
    }

    /**
     * Maps a primitive to its wrapper so that isInstance can test boxed values. Reference types
     * pass through unchanged, and char falls through to the last return.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        } else if (type == int.class) {
            return Integer.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
