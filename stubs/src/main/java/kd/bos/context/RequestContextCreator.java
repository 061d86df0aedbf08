// Stand-in for the host platform's request context factory: a context for a pool thread with the
// current request's user, organisation and account.
package kd.bos.context;

public class RequestContextCreator {

    private RequestContextCreator() {
    }

    public static RequestContext createForThreadPool() {
        RequestContext current = RequestContext.get();
        return current == null ? new RequestContext() : RequestContext.copy(current);
    }
}
