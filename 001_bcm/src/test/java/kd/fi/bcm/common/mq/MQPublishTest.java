/*
 * Tests MQCommonPublisher and BroadcastMessagePublisher against the MQ and broadcast records of
 * the booted host. Each publish call is expected to put one message on its own queue with its
 * message type and values, an operation log with nothing in it to send nothing, and a reload
 * broadcast to reach the app ids set by system properties. The helper only reads back the single
 * message recorded for a queue and parses it.
 */
package kd.fi.bcm.common.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.mq.MQFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.trace.TraceLogMsg;

class MQPublishTest {

    /**
     * The context supplies accountId and tenantId, which the reload broadcast is expected to
     * carry.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\",\"accountId\":\"acc1\",\"tenantId\":\"t1\"},\"entities\":{}}";

    /**
     * Fails, naming the queue, unless exactly one message was published to it, then parses that
     * message back into an MQMessage.
     */
    private static MQMessage only(String queue) {
        List<Object> sent = MQFactory.get().getPublished(MQCommonPublisher.MQ_REGION, queue);
        assertEquals(1, sent.size(), queue);
        return MQMessage.cast(sent.get(0).toString());
    }

    @Test
    void messagesGoToTheirQueuesWithTheirValues() {
        Start.boot(DATA);
        MQCommonPublisher.publishDataCollect(Arrays.asList(11L, 12L), "ctx-json");
        MQMessage collect = only(MQCommonPublisher.MQ_QUEUE_DC);
        assertEquals(MQMessageTypeEnum.Type_DataCollect, collect.getMessageType());
        assertEquals(Arrays.asList(11L, 12L), collect.getSendMessageValue(MQConstant.datdCollectOrg, null));
        assertEquals("ctx-json", collect.getSendMessageValue(MQConstant.datdCollectCtx, null));

        MQCommonPublisher.publishDataIntegration("int1", true, true);
        assertEquals(Boolean.TRUE, only(MQCommonPublisher.MQ_QUEUE_CALC).getSendMessageValue("isEntryIntergate", null));
        // Across the three integration calls, the DI queue and the general queue are each expected
        // to hold exactly one message by the end.
        MQCommonPublisher.publishDataIntegration("int2", false, false);
        MQCommonPublisher.publishDIDataIntegration("int3", false);
        assertEquals("int3", only(MQCommonPublisher.MQ_QUEUE_DI).getSendMessageValue("intEntity", null));
        assertEquals(MQMessageTypeEnum.Type_Integration, only(MQCommonPublisher.MQ_QUEUE_NAME).getMessageType());

        TraceLogMsg trace = new TraceLogMsg();
        trace.setTraceId("tr1");
        trace.setOpName("save");
        MQCommonPublisher.publishTraceLog(trace);
        // The trace log travels as a serialized string under TRACELOGMSG; deSerializedBytes must
        // restore the same trace id and operation name.
        String serialized = (String) only(MQCommonPublisher.MQ_QUEUE_TRACELOG).getSendMessageValue(MQConstant.TRACELOGMSG, null);
        TraceLogMsg received = kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(serialized);
        assertEquals("tr1", received.getTraceId());
        assertEquals("save", received.getOpName());

        // an operation log without entries sends nothing; an audit summary needs its index
        Map<String, Object> params = new HashMap<>();
        // The empty logQueueMap under that key is what leaves the log with no entries.
        params.put("logQueueMap", new HashMap<>());
        MQCommonPublisher.publishAdjustDimOperationLog(1L, 2L, 3L, 4L, AdjustOperTypeEnum.values()[0], params);
        assertTrue(MQFactory.get().getPublished(MQCommonPublisher.MQ_REGION, MQCommonPublisher.MQ_QUEUE_ADJUSTDIMOPERTRACELOG).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> MQCommonPublisher.publishAuditSummaryLog("", new HashMap<>()));
    }

    @Test
    void reloadBroadcastReachesTheConfiguredAppsOnly() {
        Start.boot(DATA);
        // Without app-id properties the reload goes to bcm alone, to the onMessage method of the
        // consumer facade, with the message text as the first element of the argument array.
        BroadcastMessagePublisher.publishReloadDimCache("M1", "InternalCompany");
        List<Object[]> sent = BroadcastService.getBroadcasts();
        assertEquals(1, sent.size());
        assertEquals("bcm", sent.get(0)[0]);
        assertEquals("kd.fi.bcm.business.mq.consumer.BroadcastConsumerFacade.onMessage", sent.get(0)[1] + "." + sent.get(0)[2]);
        MQMessage msg = MQMessage.cast((String) ((Object[]) sent.get(0)[3])[0]);
        assertEquals(MQMessageTypeEnum.Type_Local_Cache_Reload, msg.getMessageType());
        // The message carries the model and dimension numbers plus the account and tenant of the
        // booted context.
        assertEquals("M1|InternalCompany|acc1|t1", msg.getSendMessage().get("modelNum") + "|" + msg.getSendMessage().get("dimNum") + "|"
                + msg.getSendMessage().get("accountId") + "|" + msg.getSendMessage().get("tenantId"));

        // apps split: this node serves bcm only; di is configured for broadcasts, bcm_calcnode is not
        System.setProperty("bcm.appids", "bcm");
        System.setProperty("mq.broadcast.appids", "bcm,di");
        try {
            // Booting again after setting the properties lets the new app ids apply; it also
            // starts the broadcast record afresh, since the earlier bcm broadcast is not in the
            // list, and the message then goes to bcm and di in that order.
            Start.boot(DATA);
            BroadcastMessagePublisher.publishBroadcastMessageWithAppId(msg);
            assertEquals(Arrays.asList("bcm", "di"),
                    BroadcastService.getBroadcasts().stream().map(b -> (String) b[0]).collect(Collectors.toList()));
        } finally {
            // Cleared in finally so the app-id split does not carry into other tests.
            System.clearProperty("bcm.appids");
            System.clearProperty("mq.broadcast.appids");
        }
    }
}
