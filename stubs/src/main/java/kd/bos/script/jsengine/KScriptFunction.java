// Stand-in for the host platform's script function handle: a script function given to Java as a
// ScriptFunction, called with Java values and giving a Java value back.
package kd.bos.script.jsengine;

import kd.bos.script.ScriptFunction;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class KScriptFunction implements ScriptFunction {

    private final Function function;

    private final Scriptable scope;

    public KScriptFunction(Function function, Scriptable scope) {
        this.function = function;
        this.scope = scope;
    }

    @Override
    public Object call(Object... args) {
        Context cx = KContextFactory.open();
        try {
            Object[] jsArgs = new Object[args == null ? 0 : args.length];
            for (int i = 0; i < jsArgs.length; i++) {
                jsArgs[i] = cx.getWrapFactory().wrap(cx, scope, args[i], null);
            }
            return ScriptValues.toJava(function.call(cx, scope, scope, jsArgs));
        } finally {
            Context.exit();
        }
    }
}
