// Stand-in for the host platform's script executor: runs scripts on Rhino in one global scope
// that keeps what they declare, with names looked up through a VarProvider, Java objects exposed by
// @KSObject/@KSMethod, and @KSObject classes given as constructors.
package kd.bos.script;

import kd.bos.script.annotations.KSObject;
import kd.bos.script.jsengine.KContextFactory;
import kd.bos.script.jsengine.KTopScope;
import kd.bos.script.jsengine.ScriptValues;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.ScriptableObject;

public class ScriptExecutor {

    private final KTopScope scope;

    public ScriptExecutor(VarProvider varProvider) {
        Context cx = KContextFactory.open();
        try {
            scope = new KTopScope(this, null);
            cx.initSafeStandardObjects(scope, false);
            // names are asked of the provider only once the standard objects are in place
            scope.setVarProvider(varProvider);
        } finally {
            Context.exit();
        }
    }

    /** Binds a global name to a Java object (a script value for strings, numbers and booleans). */
    public void put(String name, Object value) {
        Context cx = KContextFactory.open();
        try {
            ScriptableObject.putProperty(scope, name, cx.getWrapFactory().wrap(cx, scope, value, null));
        } finally {
            Context.exit();
        }
    }

    /**
     * Makes a @KSObject class constructible by scripts under its @KSObject name (its simple name
     * when the annotation names none); {@code new Name(args)} calls the matching public constructor.
     */
    public void register(Class<?> type) {
        KSObject ks = type.getAnnotation(KSObject.class);
        String name = ks != null && !ks.name().isEmpty() ? ks.name() : type.getSimpleName();
        Context cx = KContextFactory.open();
        try {
            ScriptableObject.putProperty(scope, name, new NativeJavaClass(scope, type));
        } finally {
            Context.exit();
        }
    }

    /** Runs a script; its completion value comes back as a Java value. */
    public Object exec(String script) {
        return exec(script, "script");
    }

    /**
     * Runs a script named {@code sourceName} in error positions. Script errors come as Rhino
     * exceptions (a Java exception thrown by an exposed method wrapped in a WrappedException).
     */
    public Object exec(String script, String sourceName) {
        Context cx = KContextFactory.open();
        try {
            return ScriptValues.toJava(cx.evaluateString(scope, script, sourceName, 1, null));
        } finally {
            Context.exit();
        }
    }
}
