/*
 * Broadcast consumer that reloads the dimension cache for the model and dimension numbers named in
 * the message. Before reloading, it fills in the account and tenant of the current request context
 * from the message, but only when the context lacks them. Failures are logged and not rethrown, so
 * one failed reload does not affect the broadcast facade.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IBroadcastConsumer;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class ReloadLocalCacheConsumer implements IBroadcastConsumer {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReloadLocalCacheConsumer.class);

    @Override
    public void onMessage(MQMessage message){
        try {
            Map<String,Object> messageBody = message.getSendMessage();
            String modelNum = (String) messageBody.get("modelNum");
            String dimNum = (String) messageBody.get("dimNum");
            String accountId = (String) messageBody.get("accountId");
            String tenantId = (String) messageBody.get("tenantId");

            log.info(String.format("reloadDimensionCache consumer. modelNum::%s,dimNum::%s,accountId::%s,tenantId::%s",modelNum,dimNum,accountId,tenantId));
            // Values already in the context take precedence; the message's account and tenant only
            // fill empty slots.
            if (StringUtils.isEmpty(RequestContext.get().getAccountId())) {
                RequestContext.get().setAccountId(accountId);
            }
            if (StringUtils.isEmpty(RequestContext.get().getTenantId())) {
                RequestContext.get().setTenantId(tenantId);
            }
            GlobalCacheServiceHelper.reloadDimensionCache(modelNum, dimNum,false);

        } catch (Exception ex) {
            log.error(String.format("reloadDimensionCache consumer fail, error msg::%s",ThrowableHelper.toString(ex)));
        }
    }
}
