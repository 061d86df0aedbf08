// Stand-in for the host platform's script object wrapping: strings, numbers and booleans reach
// scripts as script values, arrays as script-usable Java arrays, every other Java object through
// KJavaObject (exposed members, undefined-property hooks, script comparison).
package kd.bos.script.jsengine;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

public class KWrapFactory extends WrapFactory {

    public KWrapFactory() {
        setJavaPrimitiveWrap(false);
    }

    @Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
        if (javaObject instanceof Callable) {
            return new KCallableJavaObject(scope, javaObject);
        }
        return new KJavaObject(scope, javaObject);
    }
}
