// Stand-in for the host platform's binding of a request context to the current thread.
package kd.bos.context;

public class RequestContextThreadBinder {

    private RequestContextThreadBinder() {
    }

    public static void bind(RequestContext context) {
        RequestContext.bind(context);
    }
}
