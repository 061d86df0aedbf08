// Stand-in for the host platform's script value conversion: script results as Java values.
package kd.bos.script.jsengine;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public final class ScriptValues {

    private ScriptValues() {
    }

    /** undefined as null, wrapped Java objects unwrapped, script strings as String; others as they are. */
    public static Object toJava(Object v) {
        if (v == null || Undefined.isUndefined(v)) {
            return null;
        }
        if (v instanceof Wrapper) {
            return ((Wrapper) v).unwrap();
        }
        if (v instanceof ConsString) {
            return v.toString();
        }
        return v;
    }
}
