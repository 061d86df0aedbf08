/*
 * Builds MQMessage objects of specific types, fills their payload maps, and sends the
 * genSendMQFormatMessage form through publishMessage to named queues in the "fi" region. Methods
 * without an explicit queue use bcm_queue; the others route to the data-collect, calc, di,
 * trace-log or adjust-dimension log queues. publishMessage opens a publisher per call and closes
 * it in finally. It logs an Exception instead of rethrowing it, so callers cannot tell that a send
 * failed.
 */
package kd.fi.bcm.common.mq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.auditlog.AuditLogESIndexStrategy;
import kd.fi.bcm.common.auditlog.LocalDateFormat;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.oplog.OpLogs;
import kd.fi.bcm.common.trace.TraceLogMsg;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * <code>MQCommonPublisher</code>common 公共事件发布类
 */
public class MQCommonPublisher {

    private static final Log LOG = LogFactory.getLog(MQCommonPublisher.class);


    /**
     * Region shared by every queue this class publishes to.
     */
    public static final String MQ_REGION = "fi";
    /** 待审订阅者队列 */
    public static final String MQ_QUEUE_NAME = "bcm_queue";
    /**  数据归集Qeuue */
    public static final String MQ_QUEUE_DC = "bcm_datacollect";
    public static final String MQ_QUEUE_CALC = "bcm_calc_queue";

    public static final String MQ_QUEUE_DI = "di";

    public static final String MQ_QUEUE_TRACELOG = "bcm_tracelog";

    public static final String MQ_QUEUE_ADJUSTDIMOPERTRACELOG = "bcm_adjustdimopertracelog";


    /**
     * 发送消息
     *
     * @param msg msg
     */
    public static void publishMessage(MQMessage msg, boolean isTranscation) {
        // Routes to the default queue bcm_queue.
        publishMessage(msg, isTranscation, MQ_QUEUE_NAME);
    }

    public static void publishMessage(MQMessage msg, boolean isTranscation, String quename) {
        MessagePublisher pub = null;
        try {
            // A new publisher is created for each message and closed in the finally block; nothing
            // is reused across calls.
            pub = MQFactory.get().createSimplePublisher(MQ_REGION, quename);
            if (isTranscation) {
                // When isTranscation is true, the platform's in-database-transaction publish is
                // used, with null passed as its first argument.
                pub.publishInDbTranscation(null, msg.genSendMQFormatMessage());
            } else {
                pub.publish(msg.genSendMQFormatMessage());
            }

        } catch (Exception e) {
            // The message is rendered again for the log so the failing payload is recorded; Errors
            // are not caught and still propagate.
            LOG.error(String.format("bcm-mq-consumer fail: %s", msg.genSendMQFormatMessage()), e);
        } finally {
            if (pub != null) {
                pub.close();
            }
        }
    }

    /**
     * 发送 审计日志聚合索引到 MQ
     *
     * @param indexName 索引名
     * @param dataMap   本次操作日志的数据
     */
    public static void publishAuditSummaryLog(String indexName, Map<String, Object> dataMap) {
        LOG.debug("start send audit_log message, index: " + indexName);
        // 检查参数
        if (StringUtils.isEmpty(indexName)) {
            throw new IllegalArgumentException("param 'indexName' is empty");
        }

        // 构造消息 -> 1: 类型
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Audit_Summary_Log);
        // 构造消息 -> 2: 消息内容
        Map<String, Object> messageBody = new HashMap<>(4);
        messageBody.put(MQConstant.auditLogIndexName, indexName);
        // Content travels as a JSON string formatted with LocalDateFormat, not as a nested map.
        messageBody.put("content", JacksonUtils.toJson(dataMap, new LocalDateFormat()));
        msg.setSendMessage(messageBody);

        // 发布事件消息
        MQCommonPublisher.publishMessage(msg, false);

        LOG.debug("audit_log send message success, index: " + indexName);
    }

    /**
     * 发送 调平场景维度差异化 操作日志
     *
     * @param modelId
     * @param sceneId
     * @param yearId
     * @param periodId
     * @param operTypeEnum
     * @param params
     */
    public static void publishAdjustDimOperationLog(long modelId, long sceneId, long yearId, long periodId, AdjustOperTypeEnum operTypeEnum, Map<String, Object> params) {
        // 检查参数
        Map<String, Object> logQueueMap = (Map<String, Object>) params.get("logQueueMap");
        // A missing or empty log map publishes nothing.
        if (logQueueMap == null || logQueueMap.keySet().isEmpty()) {
            return;
        }

        // 构造消息 -> 1: 类型
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_AdjustDimOperationLogMsg);
        // 构造消息 -> 2: 消息内容
        Map<String, Object> messageBody = new HashMap<>(16);
        messageBody.put("modelId", modelId);
        messageBody.put("sceneId", sceneId);
        messageBody.put("yearId", yearId);
        messageBody.put("periodId", periodId);
        // operTypeEnum must be non-null; its value is sent, not the enum itself.
        messageBody.put("opertype", operTypeEnum.getValue());
        messageBody.put("dimKeys", params.get("dimKeys"));
        messageBody.put("specialSourceKey", params.get("specialSourceKey"));
        // dimKeys and specialSourceKey are passed through as-is and may be null; the log map is
        // byte-serialized through ObjectSerialUtil rather than turned into JSON.
        messageBody.put("content", ObjectSerialUtil.toByteSerialized(logQueueMap));
        // The trace id and timestamp are taken at send time from the request context and the time
        // service.
        messageBody.put("traceId", RequestContext.get().getTraceId());
        messageBody.put("createTime", TimeServiceHelper.getTimeStamp());
        msg.setSendMessage(messageBody);

        // 发布事件消息
        MQCommonPublisher.publishMessage(msg, false,MQ_QUEUE_ADJUSTDIMOPERTRACELOG);
    }

    /**
     * 发送 操作事件日志
     *
     * @param opEventLog 本次操作日志
     */
    public static void publishOpEventLog(OpLogs.OpEventLog opEventLog) {
        // 检查参数
        if (StringUtils.isEmpty(opEventLog.getModelNumber())) {
            LOG.warn("op_log not found model number", JacksonUtils.toJson(opEventLog));
            return;
        }

        // 索引名
        String indexName = AuditLogESIndexStrategy.buildOpLogIndexName(opEventLog.getModelNumber());

        // 构造消息 -> 1: 类型
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Op_event_Log);
        // 构造消息 -> 2: 消息内容
        Map<String, Object> messageBody = new HashMap<>(4);
        messageBody.put(MQConstant.auditLogIndexName, indexName);
        messageBody.put("content", JacksonUtils.toJson(opEventLog, new LocalDateFormat()));
        msg.setSendMessage(messageBody);

        // 发布事件消息
        MQCommonPublisher.publishMessage(msg, false);
    }


    public static void publishDataCollect(List<Long> orgId, String ctx) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DataCollect);
        // The capacity of 1 only sizes the map; two entries are added below.
        msg.setSendMessage(new HashMap<>(1));
        msg.getSendMessage().put(MQConstant.datdCollectCtx, ctx);
        msg.getSendMessage().put(MQConstant.datdCollectOrg, orgId);
        // Sent to bcm_datacollect, carrying the context string and the org id list under the
        // MQConstant keys.
        MQCommonPublisher.publishMessage(msg, false,MQ_QUEUE_DC);
    }

    /**
     * 数据追踪信息更新
     *
     * @param ctx ctx
     */
    public static void publishDataTraceInfo(String ctx, Long modelId) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DataTrace_DataFrom);
        Map<String, Object> map = new HashMap<>();
        map.put("dataFromList", ctx);
        map.put("modelId", modelId);
        msg.setSendMessage(map);
        // Data trace updates go to the default queue.
        MQCommonPublisher.publishMessage(msg, false);
    }

    public static void publishDataIntegration(String intEntity, boolean isEntryIntergate,boolean isUseSpecialService) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Integration);
        Map<String, Object> map = new HashMap<>();
        map.put("intEntity", intEntity);
        map.put("isEntryIntergate", isEntryIntergate);
        msg.setSendMessage(map);
        // isUseSpecialService sends the message to bcm_calc_queue instead of the default
        // bcm_queue.
        if(isUseSpecialService){
            MQCommonPublisher.publishMessage(msg, false, MQ_QUEUE_CALC);
        }else{
            MQCommonPublisher.publishMessage(msg, false);
        }
    }

    public static void publishDIDataIntegration(String intEntity,boolean isUseSpecialService) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DIIntegration);
        Map<String, Object> map = new HashMap<>();
        map.put("intEntity", intEntity);
        msg.setSendMessage(map);
        // Goes to the di queue whatever the arguments are.
        MQCommonPublisher.publishMessage(msg, false,MQ_QUEUE_DI);
    }
    /**
     * Batch counterpart sending one pre-built mqMap string to the di queue.
     */
    public static void publishDIDataIntegrationBat(String  mqMap) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DIIntegrationBat);
        Map<String, Object> map = new HashMap<>();
        map.put("mqMap", mqMap);
        msg.setSendMessage(map);
        MQCommonPublisher.publishMessage(msg, false,MQ_QUEUE_DI);
    }
    public static void publishTraceLog(TraceLogMsg traceLogMsg) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_TraceLogMsg);
        msg.setSendMessage(new HashMap<>(1));
        // The trace message is byte-serialized through ObjectSerialUtil and sent to its own
        // bcm_tracelog queue.
        msg.getSendMessage().put(MQConstant.TRACELOGMSG, ObjectSerialUtil.toByteSerialized(traceLogMsg));
        MQCommonPublisher.publishMessage(msg, false, MQ_QUEUE_TRACELOG);
    }

}
