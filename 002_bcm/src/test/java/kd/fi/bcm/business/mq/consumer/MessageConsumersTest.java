/*
 * Boots a single-model world and sends messages along three paths, checking the stored result of
 * each. An adjustment operation log is sent through MQCommonPublisher and lands in
 * bcm_adjustoper_log. Data trace records are fed in through Start.run's mq entry and kept in
 * bcm_isdatatrace_from. A cache-clear message empties the template distribution cache. All steps
 * share one store, so the second log publish and the second trace message are checked against what
 * the first ones left behind.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.mq.MQCommonPublisher;

/** Messages published through the program's publisher are consumed by the program's consumers. */
class MessageConsumersTest {

    /** The consumer every queue of META-INF/bcm-mq-consumers.properties names. */
    static final String FACADE = "kd.fi.bcm.business.mq.consumer.MessageConsumerFacade";

    /**
     * The context carries user, account and tenant ids. Model 1000000000001 is the only entity
     * row, and its number M1 is the key the cache step uses.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\",\"accountId\":\"acc1\",\"tenantId\":\"t1\"},"
            + "\"entities\":{\"bcm_model\":[{\"id\":1000000000001,\"number\":\"M1\",\"name\":\"M1\"}]}}";

    @Test
    void publishedMessagesAreConsumed() throws Exception {
        Start.boot(DATA);
        // an adjustment operation log goes to its own queue and is saved by its consumer
        Map<String, Object> params = new HashMap<>();
        // Each logQueueMap entry ends up in detaillog as key=value text, as the adj1=copied check
        // shows. dimKeys feeds dimensionkey, and specialSourceKey becomes source.
        Map<String, Object> logQueue = new HashMap<>();
        logQueue.put("adj1", "copied");
        params.put("logQueueMap", logQueue);
        params.put("dimKeys", Arrays.asList("Entity", "Account"));
        params.put("specialSourceKey", "batch");
        // Arguments are the model id, then 2, 3 and 4, then the operation type; the saved row
        // takes model from the first argument and year from the third.
        MQCommonPublisher.publishAdjustDimOperationLog(1000000000001L, 2L, 3L, 4L, AdjustOperTypeEnum.COPYOPERATION, params);
        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_adjustoper_log", "model,year,opertype,source,dimensionkey,detaillog", null);
        // The query has no filter, so the count of one covers the whole table after the first
        // publish.
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals(1000000000001L, log.getLong("model"));
        assertEquals(3L, log.getLong("year"));
        assertEquals("4", log.getString("opertype"));
        assertEquals("batch", log.getString("source"));
        assertTrue(log.getString("detaillog").contains("adj1=copied"), log.getString("detaillog"));
        assertTrue(log.getString("dimensionkey").contains("Account"), log.getString("dimensionkey"));

        // no dimension keys: the consumer saves nothing
        params.put("dimKeys", Arrays.asList());
        // Same parameters except an empty dimKeys list; the row count stays at 1, while the final
        // queue check shows this message was still published.
        MQCommonPublisher.publishAdjustDimOperationLog(1000000000001L, 2L, 3L, 4L, AdjustOperTypeEnum.COPYOPERATION, params);
        assertEquals(1, QueryServiceHelper.query("bcm_adjustoper_log", "id", null).size());

        // the start's mq entry: data trace records of a model are stored, an older save of the same cell replaced
        String trace = "[{\"year\":\"FY2024\",\"period\":\"M_M01\",\"searchKey\":\"k1\",\"saveId\":7,"
                + "\"dtf\":{\"m\":\"10\",\"d\":\"acct(1001)\",\"symbol\":\"+\",\"df\":[]}}]";
        // toJSONString on a String gives a quoted, escaped JSON string, so dataFromList carries
        // the trace list as text inside the message rather than as a nested array.
        String message = "{\"modelId\":1000000000001,\"dataFromList\":" + com.alibaba.fastjson.JSON.toJSONString(trace) + "}";
        // Start.run returns a summary of what it published, here one message to fi.bcm_queue.
        Object result = Start.run("mq", "Type_DataTrace_DataFrom", message);
        assertEquals("published to fi.bcm_queue: 1 message(s)", result);
        // The replace targets must match the escaped form, with a backslash before each quote,
        // because the trace sits in the message as an escaped string. The result is saveId 8 and m
        // 12 for the same searchKey.
        Start.run("mq", "Type_DataTrace_DataFrom", message.replace("\\\"saveId\\\":7", "\\\"saveId\\\":8").replace("\\\"m\\\":\\\"10\\\"", "\\\"m\\\":\\\"12\\\""));
        DynamicObjectCollection traces = QueryServiceHelper.query("bcm_isdatatrace_from", "searchkey,saveid,yearnumber,datafrom", null);
        // Still one row: the save with saveId 8 took the place of saveId 7, and its datafrom
        // carries the new m value, 12.
        assertEquals(1, traces.size());
        assertEquals(8L, traces.get(0).getLong("saveid"));
        assertTrue(traces.get(0).getString("datafrom").contains("\"m\":\"12\""), traces.get(0).getString("datafrom"));

        // another node drops its cached template distribution of the model
        AppCacheServiceHelper.cacheTemplateDispenseCache("M1", "cached");
        Start.run("mq", "Type_TemplateDispense_Cache_Clear", "{\"model\":\"M1\"}");
        assertNull(AppCacheServiceHelper.getTemplateDispenseCache("M1"));
        // Both adjustment log publishes reached the queue, including the one with empty dimKeys,
        // so that log is skipped by its consumer, not by the publisher.
        assertEquals(2, MQFactory.get().getPublished(MQCommonPublisher.MQ_REGION, MQCommonPublisher.MQ_QUEUE_ADJUSTDIMOPERTRACELOG).size());
    }
}
