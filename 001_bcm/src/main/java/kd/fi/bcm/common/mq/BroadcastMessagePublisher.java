/*
 * Sends MQMessage payloads to every node through the platform BroadcastService, naming a fixed
 * consumer class and its onMessage method as strings. publishReloadDimCache builds a local-cache
 * reload message carrying the model, dimension, account and tenant, then uses the app-scoped path.
 * That path always targets "bcm" and, when apps are split, also "di" and "bcm_calcnode" unless the
 * current instance lists them. Each app-scoped send goes out only if the app is in Configure's
 * supported broadcast apps; otherwise an error is logged and nothing is sent.
 */
package kd.fi.bcm.common.mq;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.broadcast.Configure;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 
 * <code>BroadcastMessagePublisher</code>
 *  广播消息发布类
 *
 */
public class BroadcastMessagePublisher {
	
	/**
	 * The consumer is addressed by its fully qualified name as a string, so renaming or moving
	 * that class breaks delivery without a compile error.
	 */
	private static final String CLASS_BROADCAST_NAME = "kd.fi.bcm.business.mq.consumer.BroadcastConsumerFacade";
	private static final String METHOD_BROADCAST_NAME = "onMessage";
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BroadcastMessagePublisher.class);
	
	public static void publishBroadcastMessage(MQMessage msg){
		// This variant does not check Configure's supported app list before sending.
		broadcastMessage(CLASS_BROADCAST_NAME, METHOD_BROADCAST_NAME, new Object[]{msg.genSendMQFormatMessage()});
	}
	
	public static void publishBroadcastMessageWithAppId(MQMessage msg){
		Object[] message = new Object[] { msg.genSendMQFormatMessage() };
		broadcastMessageWithApp("bcm", CLASS_BROADCAST_NAME, METHOD_BROADCAST_NAME, message);

		if (Instance.isAppSplit() && Instance.getAppIds() != null) {
			// When apps are split, "di" and "bcm_calcnode" get a copy only if they are absent from
			// Instance.getAppIds(); without a split, only "bcm" is targeted.
			Set<String> appIds = Arrays.stream(Instance.getAppIds()).collect(Collectors.toSet());
			if (!appIds.contains("di")) {
				broadcastMessageWithApp("di", CLASS_BROADCAST_NAME, METHOD_BROADCAST_NAME, message);
			}
			if (!appIds.contains("bcm_calcnode")) {
				broadcastMessageWithApp("bcm_calcnode", CLASS_BROADCAST_NAME, METHOD_BROADCAST_NAME, message);
			}
		}
	}
	
	private static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
		if (Configure.getSupportBroadcastAppids().contains(appId)) {
			// The success line is logged before the send call, so it records the attempt rather
			// than its outcome.
			log.info(String.format("reloadDimensionCache broadcast message success. appId:%s", appId));
			BroadcastService.broadcastMessageWithApp(appId, className, methodName, params);
		} else {
			log.error(String.format("reloadDimensionCache broadcast message error. appId:%s is not config", appId));
		}
	}
	
	private static void broadcastMessage(String className, String methodName, Object[] params) {
		BroadcastService.broadcastMessage(className, methodName, params);
	}
	
	public static void publishReloadDimCache(String modelNum, String dimNum){
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Reload);
		Map<String, Object> messageMap = new HashMap<>(16);
		messageMap.put("modelNum", modelNum);
		messageMap.put("dimNum", dimNum);
		// Account and tenant are read from the caller's RequestContext, so this must run on a
		// thread that has one.
		messageMap.put("accountId", RequestContext.get().getAccountId());
		messageMap.put("tenantId", RequestContext.get().getTenantId());
		msg.setSendMessage(messageMap);
		BroadcastMessagePublisher.publishBroadcastMessageWithAppId(msg);
	}

}
