// Stand-in for the host platform's script view of a callable Java object (one implementing the
// engine's Callable, as a dimension called with a member number): scripts call it as a function.
package kd.bos.script.jsengine;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class KCallableJavaObject extends KJavaObject implements Function {

    private static final long serialVersionUID = 1L;

    public KCallableJavaObject(Scriptable scope, Object javaObject) {
        super(scope, javaObject);
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Object v = ((Callable) unwrap()).call(cx, scope, thisObj, args);
        return cx.getWrapFactory().wrap(cx, scope, v, null);
    }

    @Override
    public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
        throw ScriptRuntime.typeError(unwrap() + " is not a constructor");
    }

    @Override
    public String getClassName() {
        return "Function";
    }
}
