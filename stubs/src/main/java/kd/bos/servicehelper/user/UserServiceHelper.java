// Stand-in for the host platform's user service: the user of the current request.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
