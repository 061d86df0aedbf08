/*
 * Tracks live websocket endpoints and sends commands to them through a distributed cache shared by
 * all nodes. The cache is named after this class. registerWebSocket and unRegisterWebSocket edit a
 * shared identifier list under a distributed lock. sendMsg builds an identifier for each receiver
 * from the command's consumer and pushes the serialized command on that channel. createForWS
 * rebuilds a request context from a session so that websocket callbacks can run these calls for
 * the session's user.
 */
package kd.fi.bcm.business.websocket;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dlock.DLock;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.session.SessionDAOFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class BcmWebSocketManger {

    private final static Log logger = LogFactory.getLog(BcmWebSocketManger.class);
    /**
     * 默认SIGN
     */
    public final static String CONSOLE_SIGN = "CONSOLE";

    public final static String GUIDE_SIGN = "GUIDE";

    /**
     * The key prefix for parameters set through setGlobalParam.
     */
    private final static String GLOBALPARAM_SIGN = "gp";

    /**
     * The cache key of the registered identifier list, which is also the name of the lock guarding
     * it.
     */
    public final static String REGISTRYLIST_SIGN = "ws_refisterList";

    /**
     * One day in seconds (86400), used as the expiry of the registry list.
     */
    private final static int DEFAULT_CACHE_TIME = 60 * 60 * 24;

    private final static DistributeSessionlessCache sharedBufferCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BcmWebSocketManger.class.getName());

    public static void registerWebSocket(String identifyType) {
        try (DLock dl = DLock.create(REGISTRYLIST_SIGN)) {
            // If the lock is not acquired within 1000 ms, the registration is silently skipped.
            if (dl.tryLock(1000)) {
                try {
                    // The list is appended without a duplicate check, so registering the same
                    // identifier twice stores it twice.
                    sharedBufferCache.addList(REGISTRYLIST_SIGN, new String[]{identifyType}, DEFAULT_CACHE_TIME, TimeUnit.SECONDS);
                } catch (Throwable t) {
                    logger.error(t);
                } finally {
                    dl.unlock();
                }
            }
        }
    }

    public static void unRegisterWebSocket(String identifyType) {
        try (DLock dl = DLock.create(REGISTRYLIST_SIGN)) {
            if (dl.tryLock(1000)) {
                try {
                    int deleteIndex = -1;
                    String[] refisterList = getRefisterList();
                    // Only the first matching entry is found and removed by its index.
                    for (int i = 0; i < refisterList.length; i++) {
                        if (StringUtils.equals(identifyType, refisterList[i])) {
                            deleteIndex = i;
                            break;
                        }
                    }
                    if (deleteIndex >= 0) {
                        sharedBufferCache.removeListObject(REGISTRYLIST_SIGN, deleteIndex);
                    }
                } catch (Throwable t) {
                    logger.error(t);
                } finally {
                    dl.unlock();
                }
            }
        }
    }

    public static String[] getRefisterList() {
        return sharedBufferCache.getList(REGISTRYLIST_SIGN);
    }

    public static boolean isWSAlive(String identifyType) {
        if (StringUtils.isEmpty(identifyType))
            return false;
        String config = System.getProperty("websocket.listener.config");
        // When the listener config does not name BcmWebSocketPageHandler, every non-empty
        // identifier is reported alive without checking the registry.
        boolean isRegListener = config != null && config.contains(BcmWebSocketPageHandler.class.getName());
        return !isRegListener || Arrays.stream(getRefisterList()).anyMatch(p -> StringUtils.equals(p, identifyType));
    }

    public static void setGlobalParam(String key, String value, int expiretime) {
        setParam(GLOBALPARAM_SIGN, key, value, expiretime);
    }

    public static void getGlobalParam(String key) {
        getParam(GLOBALPARAM_SIGN, key);
    }

    public static void setParam(String areaSign, String key, String value, int expiretime) {
        // Keys take the form area.key, for example gp.someKey for global parameters.
        sharedBufferCache.put(areaSign + "." + key, value, expiretime, TimeUnit.SECONDS);
    }

    public static String getParam(String areaSign, String key) {
        return (String) sharedBufferCache.get(areaSign + "." + key);
    }

    public static String buildWSIdentifytype(String applymenu, String accountId, String tenantId, String userId, String userSpceKey) {
        // This must match the identifier that the websocket registered with, or the message goes
        // to a channel nobody listens on.
        return applymenu + "_" + accountId + "_" + tenantId + "_" + userId + "_" + userSpceKey;
    }

    public static void sendMsg(BcmWebSocketCommand bcmWebSocketOrder) {
        // With no receiver list, the message goes to the user bound in the current request
        // context.
        sendMsg(Collections.singletonList(RequestContext.getOrCreate().getUserId()), bcmWebSocketOrder);
    }

    public static void sendMsg(List<String> receiverList, BcmWebSocketCommand bcmWebSocketOrder) {
        try {
            for (String receiver : receiverList) {
                // The same command object is changed for each receiver, so its receiver and
                // identifyType end up holding the last receiver's values.
                bcmWebSocketOrder.getConsumer().setReceiver(receiver);
                String identifyType = buildWSIdentifytype(
                        bcmWebSocketOrder.getWsMsgType(),
                        bcmWebSocketOrder.getConsumer().getAccountId(),
                        bcmWebSocketOrder.getConsumer().getTenantId(),
                        bcmWebSocketOrder.getConsumer().getReceiver(),
                        bcmWebSocketOrder.getConsumer().getUserSpceKey());
                bcmWebSocketOrder.setIdentifyType(identifyType);
                MsgSendFactory.getSender().send(identifyType, bcmWebSocketOrder.toByteSerialized());
            }
        } catch (Throwable t) {
            logger.error(t);
            // The error is logged and then rethrown, so receivers after a failing one get nothing.
            throw t;
        }
    }

    public static void createForWS(String sessionId) {
        Map<String, String> sessionInfo = getSessionInfoBySessionId(sessionId);
        // The context is filled from the session's stored attributes and bound to the current
        // thread, so later calls in the callback run as that session's tenant, account and user.
        RequestContext rc = RequestContext.create(true);
        rc.setUserAgent("WS");
        rc.setClient("WS");
        rc.setTraceId(TraceIdUtil.createTraceIdString());
        rc.setTenantId(sessionInfo.get("tenantId"));
        rc.setAccountId(sessionInfo.get("accountId"));
        rc.setUserId(sessionInfo.get("userId"));
        rc.setLang(Lang.defaultLang());
        rc.setGlobalSessionId(sessionId);
        RequestContextThreadBinder.bind(rc);
    }

    public static Map<String, String> getSessionInfoBySessionId(String globalSessionId) {
        return SessionDAOFactory.getSessionDAO(globalSessionId).getAttributesAsMap(new String[]{"tenantId","userId","userName","userOpenId","orgId","accountId"});
    }

}
