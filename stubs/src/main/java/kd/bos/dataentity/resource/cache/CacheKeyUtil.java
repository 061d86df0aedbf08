// Stand-in for the host platform's cache key helper: the account of the current request, which
// local cache regions are kept per.
package kd.bos.dataentity.resource.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getAccountId() == null ? "" : rc.getAccountId();
    }
}
