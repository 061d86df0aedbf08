package kd.fi.bcm.business.mq.consumer;

import java.io.IOException;

import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.auditlog.ESClient;
import kd.fi.bcm.common.mq.MQConstant;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.xcontent.XContentType;

/**
 * Writes the summary of an audited operation (sent by MQCommonPublisher.publishAuditSummaryLog) into
 * its audit-log index of the search engine.
 */
public class AuditSummaryLogConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        index(message);
    }

    /** Indexes the JSON content of the message into the index the message names. */
    static void index(MQMessage message) {
        String indexName = (String) message.getSendMessageValue(MQConstant.auditLogIndexName, null);
        String content = (String) message.getSendMessageValue("content", null);
        // A message without an index or content is dropped, and the facade still acknowledges it.
        if (StringUtils.isEmpty(indexName) || StringUtils.isEmpty(content)) {
            return;
        }
        // The content must already be a JSON document. No id is set, so the search engine assigns
        // one and a redelivered message indexes a second copy.
        IndexRequest request = new IndexRequest(indexName).source(content, XContentType.JSON);
        try {
            ESClient.getESClient().index(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            // Rethrown as a runtime exception so the facade denies the message and the queue
            // delivers it again.
            throw new KDBizException(ESClient.getErrorCode(), new Object[] {e.getMessage()});
        }
    }
}
