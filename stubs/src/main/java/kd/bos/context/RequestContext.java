// Stand-in for the host platform's request context: who runs the request (user, organisation,
// account, tenant). The start sets it from the data file; a thread without one of its own reads the
// one set last.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext global;

    private String userId = "0";
    private String userName = "";
    private long orgId;
    private String accountId = "";
    private String tenantId = "";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String requestId = UUID.randomUUID().toString().replace("-", "");
    private String userAgent = "";
    private String globalSessionId = "";
    private String client = "web";
    private String loginIP = "127.0.0.1";
    private String lang = "zh_CN";

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c != null ? c : global;
    }

    public static RequestContext getOrCreate() {
        RequestContext c = get();
        if (c == null) {
            c = new RequestContext();
            set(c);
        }
        return c;
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
        if (context != null) {
            global = context;
        }
    }

    /** The thread's own context, without falling back to the one set last. */
    public static RequestContext peek() {
        return CURRENT.get();
    }

    /** Binds the context to the current thread only (a pool thread's task). */
    public static void bind(RequestContext context) {
        CURRENT.set(context);
    }

    /** A new context; set as the current one when asked. */
    public static RequestContext create(boolean setCurrent) {
        RequestContext c = new RequestContext();
        if (setCurrent) {
            set(c);
        }
        return c;
    }

    public static RequestContext create() {
        RequestContext c = new RequestContext();
        set(c);
        return c;
    }

    /** A context for another thread with the same user, organisation and account. */
    public static RequestContext copy(RequestContext from) {
        RequestContext c = new RequestContext();
        c.userId = from.userId;
        c.userName = from.userName;
        c.orgId = from.orgId;
        c.accountId = from.accountId;
        c.tenantId = from.tenantId;
        c.traceId = from.traceId;
        c.lang = from.lang;
        return c;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public void setLang(kd.bos.lang.Lang lang) {
        this.lang = lang == null ? null : lang.name();
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getLang() {
        return lang;
    }
}
