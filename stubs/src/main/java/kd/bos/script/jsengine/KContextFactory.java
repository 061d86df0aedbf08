// Stand-in for the host platform's script engine setup: the Rhino contexts scripts run in
// (ES6 syntax, interpreted so that errors name the script line, Java objects wrapped for scripts,
// whole numbers handed to a Java Object as Long).
package kd.bos.script.jsengine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public final class KContextFactory extends ContextFactory {

    public static final KContextFactory INSTANCE = new KContextFactory();

    private KContextFactory() {
    }

    /** Enters a context on this thread (the current one when already entered), set up for scripts. */
    public static Context open() {
        Context cx = INSTANCE.enterContext();
        if (!(cx.getWrapFactory() instanceof KWrapFactory)) {
            setUp(cx);
        }
        return cx;
    }

    @Override
    protected boolean hasFeature(Context cx, int featureIndex) {
        return featureIndex == Context.FEATURE_INTEGER_WITHOUT_DECIMAL_PLACE || super.hasFeature(cx, featureIndex);
    }

    @Override
    protected Context makeContext() {
        Context cx = super.makeContext();
        setUp(cx);
        return cx;
    }

    private static void setUp(Context cx) {
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        cx.setWrapFactory(new KWrapFactory());
    }
}
