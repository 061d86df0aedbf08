/*
 * Renders objects as readable text for diagnostics. deepToString expands arrays, collections and
 * maps recursively and uses toString for anything else. reflectionToString lists the declared
 * instance fields of the given object, up its class chain, and renders each field value with
 * deepToString. Fields holding plain objects therefore show those objects' own toString rather
 * than their fields.
 */
package kd.fi.bcm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * 对象的文本（排查问题用）
 */
public class ToStringHelper {

    private ToStringHelper() {
    }

    /**
     * 数组、集合、映射逐个展开，其余用 toString
     */
    public static String deepToString(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Object[]) {
            // Object arrays, nested ones included, go to Arrays.deepToString. Their elements do
            // not come back through this method, so a collection inside an array prints with its
            // own toString.
            return Arrays.deepToString((Object[]) value);
        }
        // Only primitive arrays reach here. Array.get boxes each element, and String.valueOf
        // prints it.
        if (value.getClass().isArray()) {
            StringJoiner sj = new StringJoiner(", ", "[", "]");
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                sj.add(String.valueOf(java.lang.reflect.Array.get(value, i)));
            }
            return sj.toString();
        }
        if (value instanceof Collection) {
            // Each element goes back through deepToString, so nested lists and maps inside a
            // collection are expanded.
            StringJoiner sj = new StringJoiner(", ", "[", "]");
            ((Collection<?>) value).forEach(v -> sj.add(deepToString(v)));
            return sj.toString();
        }
        if (value instanceof Map) {
            StringJoiner sj = new StringJoiner(", ", "{", "}");
            ((Map<?, ?>) value).forEach((k, v) -> sj.add(deepToString(k) + "=" + deepToString(v)));
            return sj.toString();
        }
        return value.toString();
    }

    /**
     * 类名及各字段（含父类字段，不含静态字段）的值：类名[字段=值, ...]；数组、集合、映射展开
     */
    public static String reflectionToString(Object obj) {
        return reflect(obj, new IdentityHashMap<>());
    }

    private static String reflect(Object obj, IdentityHashMap<Object, Boolean> seen) {
        if (obj == null) {
            return "null";
        }
        // Containers, text, numbers, booleans and enums skip field reflection and use
        // deepToString.
        if (obj instanceof Object[] || obj instanceof Collection || obj instanceof Map || obj instanceof CharSequence
                || obj instanceof Number || obj instanceof Boolean || obj instanceof Enum || obj.getClass().isArray()) {
            return deepToString(obj);
        }
        // put returns the previous mapping, so a non-null result means the object was seen before
        // and only its class name and identity hash are printed.
        if (seen.put(obj, Boolean.TRUE) != null) {
            return obj.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(obj));
        }
        StringJoiner sj = new StringJoiner(", ", obj.getClass().getSimpleName() + "[", "]");
        // Fields are listed from the concrete class upward, stopping before Object, so subclass
        // fields come first.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static and synthetic fields are skipped, such as an inner class's reference to
                // its enclosing instance.
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                    continue;
                }
                try {
                    // If a field cannot be read, e.g. because module rules block access, it shows
                    // as name=? and the rest of the text is still built.
                    f.setAccessible(true);
                    sj.add(f.getName() + "=" + deepToString(f.get(obj)));
                } catch (RuntimeException | IllegalAccessException e) {
                    sj.add(f.getName() + "=?");
                }
            }
        }
        return sj.toString();
    }
}
