/*
 * Picks the point-to-point consumer for a message by comparing its type against each supported
 * MQMessageTypeEnum value in turn and returning a new instance of the matching consumer. An
 * unsupported type throws a RuntimeException naming the type. A new message type needs its own
 * branch here, or it can never be consumed.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationBatConsumer;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationConsumer;
import kd.fi.bcm.business.integrationnew.mq.consumer.IntegrationConsumer;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.mq.consumer.IConsumer;

public class MessageConsumerFactory {

    /**
     * Each call builds a new consumer, so no consumer state carries over from one message to the
     * next.
     */
    public static IConsumer getConsumer(MQMessage msg) {
        if (MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear == msg.getMessageType()) {
            return new TemplateDispenseCacheConsumer();
        } else if (MQMessageTypeEnum.Type_Template_Cache_Clear == msg.getMessageType()) {
            return new TemplateCacheConsumer();
        } else if (MQMessageTypeEnum.Type_Local_Cache_Clear == msg.getMessageType()) {
            return new ClearLocalCacheConsumer();
        } else if (MQMessageTypeEnum.Type_Audit_Summary_Log == msg.getMessageType()) {
            return new AuditSummaryLogConsumer();
        } else if (MQMessageTypeEnum.Type_Op_event_Log == msg.getMessageType()) {
            return new OpEventLogConsumer();
        } else if (MQMessageTypeEnum.Type_DataCollect == msg.getMessageType()) {
            return new DataCollectConsumer();
        } else if (MQMessageTypeEnum.Type_DataTrace_DataFrom == msg.getMessageType()) {
            return new DataTraceFromConsumer();
        } else if (MQMessageTypeEnum.Type_Integration == msg.getMessageType()) {
            return new IntegrationConsumer();
        } else if (MQMessageTypeEnum.Type_DIIntegration == msg.getMessageType()) {
            return new DIIntegrationConsumer();
        } else if (MQMessageTypeEnum.Type_DIIntegrationBat == msg.getMessageType()) {
            return new DIIntegrationBatConsumer();
        } else if (MQMessageTypeEnum.Type_TraceLogMsg == msg.getMessageType()) {
            return new TraceLogMsgConsumer();
        } else if (MQMessageTypeEnum.Type_AdjustDimOperationLogMsg == msg.getMessageType()) {
            return new AdjustDimOperationLogMsgConsumer();
        } else {
            // The thrown message includes the unmatched type so that an unknown type can be traced
            // from the log.
            throw new RuntimeException(String.format("not fount %s's consumer ", msg.getMessageType()));
        }
    }
}
