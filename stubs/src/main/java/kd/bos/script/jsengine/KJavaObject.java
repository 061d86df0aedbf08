// Stand-in for the host platform's script view of a Java object: the exposed methods (see
// Exposure), the ScriptObject hooks for any other property or element, == by ScriptComparable,
// script functions passed to a ScriptFunction parameter adapted to it, and the script's arguments
// handed to a method taking one Object[] as that array.
package kd.bos.script.jsengine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.script.ScriptComparable;
import kd.bos.script.ScriptObject;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

public class KJavaObject extends ScriptableObject implements Wrapper {

    private static final long serialVersionUID = 1L;

    /** Names the script runtime itself looks up (conversion, JSON, iteration); never sent to the hooks. */
    private static final Set<String> RUNTIME_NAMES = new HashSet<>(Arrays.asList("toJSON", "valueOf", "constructor",
            "__proto__", "__iterator__", "prototype", "then"));

    private final transient Object javaObject;

    private final transient NativeJavaObject members;

    private final transient Exposure exposure;

    public KJavaObject(Scriptable scope, Object javaObject) {
        super(scope, null);
        this.javaObject = javaObject;
        this.members = new NativeJavaObject(scope, javaObject, javaObject.getClass());
        this.exposure = Exposure.of(javaObject.getClass());
    }

    @Override
    public String getClassName() {
        return "JavaObject";
    }

    @Override
    public Object unwrap() {
        return javaObject;
    }

    @Override
    public boolean has(String name, Scriptable start) {
        return super.has(name, start) || isMember(name);
    }

    @Override
    public Object get(String name, Scriptable start) {
        if (super.has(name, start)) {
            return super.get(name, start);
        }
        if (isMember(name)) {
            Object v = members.get(name, start);
            if (v instanceof Function && exposure.takingArgList.containsKey(name)) {
                return new ArgumentList((Function) v, getParentScope(), exposure.takingArgList.get(name));
            }
            if (v instanceof Function && exposure.takingFunctions.contains(name)) {
                return new FunctionArguments((Function) v, getParentScope());
            }
            return v;
        }
        if ("toString".equals(name)) {
            return members.get(name, start);
        }
        if (javaObject instanceof ScriptObject && !RUNTIME_NAMES.contains(name)) {
            Object v;
            try {
                v = isPlainName(name) ? ((ScriptObject) javaObject).__getUndefinedProperty(name)
                        : ((ScriptObject) javaObject).__getUndefinedElement(name);
            } catch (RhinoException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new WrappedException(e);
            }
            return toScript(v);
        }
        return NOT_FOUND;
    }

    @Override
    public Object get(int index, Scriptable start) {
        if (super.has(index, start)) {
            return super.get(index, start);
        }
        if (javaObject instanceof ScriptObject) {
            Object v;
            try {
                v = ((ScriptObject) javaObject).__getUndefinedElement(index);
            } catch (RhinoException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new WrappedException(e);
            }
            return toScript(v);
        }
        return NOT_FOUND;
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        if (!exposure.restricted && members.has(name, start) && !(members.get(name, start) instanceof Function)) {
            members.put(name, start, value);
        } else {
            super.put(name, start, value);
        }
    }

    @Override
    public Object getDefaultValue(Class<?> hint) {
        if (javaObject instanceof Number && hint != ScriptRuntime.StringClass) {
            return ((Number) javaObject).doubleValue();
        }
        if (javaObject instanceof Boolean && hint != ScriptRuntime.StringClass) {
            return javaObject;
        }
        return javaObject.toString();
    }

    @Override
    protected Object equivalentValues(Object value) {
        Object other = value instanceof Wrapper ? ((Wrapper) value).unwrap() : value;
        if (other instanceof CharSequence) {
            other = other.toString();
        }
        if (javaObject instanceof ScriptComparable) {
            return ((ScriptComparable) javaObject).scriptCompareTo(other) == 0;
        }
        return NOT_FOUND;
    }

    @Override
    public boolean hasInstance(Scriptable instance) {
        return members.hasInstance(instance);
    }

    @Override
    public String toString() {
        return javaObject.toString();
    }

    private boolean isMember(String name) {
        if (exposure.restricted) {
            return exposure.methods.contains(name);
        }
        return !"getClass".equals(name) && members.has(name, this);
    }

    private Object toScript(Object v) {
        Context cx = Context.getCurrentContext();
        return cx == null ? v : cx.getWrapFactory().wrap(cx, getParentScope(), v, null);
    }

    /** A plain name (obj.name or obj["name"]); any other key comes from element access. */
    static boolean isPlainName(String name) {
        if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A Java method with an overload taking one Object[]: unless the call gives a Java array, or as
     * many arguments as another overload takes, the script's arguments are handed over as that
     * array (script arrays among them as Object[], script values as Java values, as a parameter of
     * type Object takes them).
     */
    static final class ArgumentList extends BaseFunction {

        private static final long serialVersionUID = 1L;

        private final Function method;

        private final Set<Integer> otherCounts;

        ArgumentList(Function method, Scriptable scope, Set<Integer> otherCounts) {
            super(scope, ScriptableObject.getFunctionPrototype(scope));
            this.method = method;
            this.otherCounts = otherCounts;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            boolean javaArray = args.length == 1 && args[0] instanceof Wrapper && ((Wrapper) args[0]).unwrap() instanceof Object[];
            if (javaArray || otherCounts.contains(args.length)) {
                return method.call(cx, scope, thisObj, args);
            }
            Object[] list = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                list[i] = toJava(args[i]);
            }
            return method.call(cx, scope, thisObj, new Object[] {list});
        }

        private static Object toJava(Object v) {
            if (v instanceof Wrapper) {
                return ((Wrapper) v).unwrap();
            }
            if (v instanceof NativeArray) {
                NativeArray array = (NativeArray) v;
                Object[] items = new Object[(int) array.getLength()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = toJava(array.get(i, array));
                }
                return items;
            }
            if (v instanceof CharSequence) {
                return v.toString();
            }
            if (v == null || v instanceof Undefined || v == Scriptable.NOT_FOUND) {
                return null;
            }
            return Context.jsToJava(v, Object.class);
        }
    }

    /** A Java method whose script-function arguments are handed over as ScriptFunction. */
    static final class FunctionArguments extends BaseFunction {

        private static final long serialVersionUID = 1L;

        private final Function method;

        FunctionArguments(Function method, Scriptable scope) {
            super(scope, ScriptableObject.getFunctionPrototype(scope));
            this.method = method;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object[] adapted = args.clone();
            for (int i = 0; i < adapted.length; i++) {
                if (adapted[i] instanceof Function && !(adapted[i] instanceof Wrapper)) {
                    adapted[i] = new KJavaObject(scope, new KScriptFunction((Function) adapted[i], scope));
                }
            }
            return method.call(cx, scope, thisObj, adapted);
        }
    }
}
