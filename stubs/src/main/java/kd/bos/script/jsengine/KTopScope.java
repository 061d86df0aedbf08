// Stand-in for the host platform's script global scope: the standard objects (without Java
// package access), then the executor's bindings, then the VarProvider for any other name.
package kd.bos.script.jsengine;

import kd.bos.script.VarProvider;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;

public class KTopScope extends TopLevel {

    private static final long serialVersionUID = 1L;

    private final transient Object owner;

    private transient VarProvider varProvider;

    public KTopScope(Object owner, VarProvider varProvider) {
        this.owner = owner;
        this.varProvider = varProvider;
    }

    public void setVarProvider(VarProvider varProvider) {
        this.varProvider = varProvider;
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object v = super.get(name, start);
        if (v != NOT_FOUND || varProvider == null) {
            return v;
        }
        Object provided = varProvider.get(name, owner);
        if (provided == null) {
            return NOT_FOUND;
        }
        Context cx = Context.getCurrentContext();
        return cx == null ? provided : cx.getWrapFactory().wrap(cx, this, provided, null);
    }
}
