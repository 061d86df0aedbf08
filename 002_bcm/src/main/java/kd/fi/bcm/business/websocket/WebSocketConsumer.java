/*
 * A serializable description of where a websocket message runs and who receives it. Its account
 * and tenant come from the request context current when it is built, and together with receiver
 * and userSpceKey they make up the channel identifier that BcmWebSocketManger builds. sendMsg
 * overwrites receiver for each recipient. cloudId, appid and userSpceKey start as fi, cm and an
 * empty string.
 */
package kd.fi.bcm.business.websocket;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * 消费者 描述消息在哪执行
 */
public class WebSocketConsumer implements Serializable {

    private String applymenu;

    private String accountId;

    private String tenantId;

    private String receiver;

    private String userSpceKey = "";

    private String cloudId = "fi";

    private String appid ="cm";

    private String serviceName;

    private String method;

    private String pageId;

    public WebSocketConsumer() {
        super();
        // Build this on a thread with the intended context bound, since the account and tenant are
        // captured here and have no setters.
        this.accountId = RequestContext.getOrCreate().getAccountId();
        this.tenantId = RequestContext.getOrCreate().getTenantId();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUserSpceKey() {
        return userSpceKey;
    }

    public void setUserSpceKey(String userSpceKey) {
        this.userSpceKey = userSpceKey;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getApplymenu() {
        return applymenu;
    }

    public void setApplymenu(String applymenu) {
        this.applymenu = applymenu;
    }
}
