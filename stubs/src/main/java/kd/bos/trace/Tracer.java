// Stand-in for the host platform's tracer: opens spans.
package kd.bos.trace;

public class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
