/*
 * Turns a queued adjustment-operation message into one saved bcm_adjustoper_log record. Each value
 * is read from the message with a default, so a missing field gives a default rather than an
 * error. A record is written only when the operation type resolves, the dimension key list is
 * non-empty and the serialized detail content deserializes to a non-empty map. Any failure is
 * caught and logged with the trace id and raw content, so it is never thrown back to the queue
 * caller.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.compress.utils.Lists;

/**
 * desc: “AdjustDimOperationLog调整日志数据库存储”的消息消费类
 */
public class AdjustDimOperationLogMsgConsumer implements IConsumer {
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustDimOperationLogMsgConsumer.class);


    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        Long modelId = (Long) message.getSendMessageValue("modelId", 0L);
        Long sceneId = (Long) message.getSendMessageValue("sceneId", 0L);
        Long yearId = (Long) message.getSendMessageValue("yearId", 0L);
        Long periodId = (Long) message.getSendMessageValue("periodId", 0L);
        // A missing createTime falls back to 0L, which gives the epoch instant rather than a null
        // date.
        Date opTime = new Date((Long) message.getSendMessageValue("createTime", 0L));
        String content = (String) message.getSendMessageValue("content", null);
        String source = (String) message.getSendMessageValue("source", null);
        String traceId = (String) message.getSendMessageValue("traceId", null);
        // Defaults to an empty string, not null, because it is written as the source when the
        // message has no source of its own.
        String specialSourceKey = (String) message.getSendMessageValue("specialSourceKey","");
        try{
            // A missing opertype becomes -1; if getEnumByValue finds no match, operType is null
            // and the guard below drops the message.
            AdjustOperTypeEnum operType = AdjustOperTypeEnum.getEnumByValue((Integer) message.getSendMessageValue("opertype", -1));
            List<String> dimKeys = (List<String>) message.getSendMessageValue("dimKeys", Lists.newArrayList());

            // Returning here saves nothing, so messages without a known type or any dimension keys
            // leave no trace in the log table.
            if (operType == null || CollectionUtil.isEmpty(dimKeys)) {
                return;
            }
            // 反序列化并保存操作详情日志
            if (StringUtils.isNotEmpty(content)) {
                Map<String,Object> logQueueMap = (Map<String,Object>) ObjectSerialUtil.deSerializedBytes(content);

                if (logQueueMap != null && !logQueueMap.isEmpty()) {
                    DynamicObject errorLog = BusinessDataServiceHelper.newDynamicObject("bcm_adjustoper_log");
                    errorLog.set("model", modelId);
                    errorLog.set("scenario", sceneId);
                    errorLog.set("year", yearId);
                    errorLog.set("period", periodId);
                    errorLog.set("opertype", operType.getValue() + "");
                    errorLog.set("source", source);
                    // The user comes from the consumer's current request context, not from the
                    // message.
                    errorLog.set("user", RequestContext.get().getCurrUserId());
                    errorLog.set("optime", opTime);
                    errorLog.set("traceid", traceId);
                    // When source is null or empty, specialSourceKey overwrites it; otherwise the
                    // value set above stands.
                    if (source == null || source.isEmpty()) {
                        errorLog.set("source", specialSourceKey);
                    }
                    // Wrapping dimKeys in a HashSet drops duplicates before packing, so
                    // ["A","A","B"] is packed as the set {A,B}.
                    errorLog.set("dimensionkey", TraceLogUtil.packDimIndexKey(new HashSet<>(dimKeys)));
                    // The stored detail is the map's toString text, not the serialized bytes.
                    errorLog.set("detaillog", logQueueMap.toString());
                    SaveServiceHelper.save(new DynamicObject[]{errorLog});
                }
            }

        }catch (Throwable e){
            // Throwable is caught so that cast failures, deserialization errors and save errors
            // all end here as a log entry.
            LOG.error(String.format("save AdjustDimOperationLog error : param [traceid : %s ; detaillog : %s]",traceId,content),e);
        }
    }
}
