/*
 * onMessage reads the collect-context JSON and the org-id list from the message. It resolves the
 * model, scenario, year and period once through MemberReader, then builds an OrgDCContext for each
 * org and runs OrgDataCollectService on it. The shared lookups sit outside the per-org try, so a
 * failure there leaves onMessage. A failure within one org is only logged.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQConstant;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.OrgDataCollectService;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects the data of the organisations of a batch collection (sent by
 * MQCommonPublisher.publishDataCollect): the context names the model, scenario, year and period by id
 * ("modelId", "scenarioId", "fyId", "periodId") and may name the templates ("templateIds", all the
 * organisation's templates when absent) and the collect group ("group"); each organisation is
 * collected on its own, one failing leaves the others collected.
 */
public class DataCollectConsumer implements IConsumer {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataCollectConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String ctx = (String) message.getSendMessageValue(MQConstant.datdCollectCtx, null);
        List<?> orgIds = (List<?>) message.getSendMessageValue(MQConstant.datdCollectOrg, null);
        // A missing context or an empty org list ends the message quietly, without an exception.
        if (StringUtils.isEmpty(ctx) || orgIds == null || orgIds.isEmpty()) {
            return;
        }
        JSONObject json = JSON.parseObject(ctx);
        // getLongValue gives 0 for an absent key, whereas getLong gives null, which the scenario,
        // year and period lookups then receive.
        long modelId = json.getLongValue("modelId");
        String modelNum = MemberReader.findModelNumberById(modelId);
        SimpleItem model = SimpleItem.newOne(modelId, modelNum);
        SimpleItem scenario = item(MemberReader.findScenaMemberById(modelNum, json.getLong("scenarioId")));
        SimpleItem fy = item(MemberReader.findFyMemberById(modelNum, json.getLong("fyId")));
        SimpleItem period = item(MemberReader.findPeriodMemberById(modelNum, json.getLong("periodId")));
        // When the key is absent the list stays null and no template ids are set on the context.
        List<Long> templateIds = json.containsKey("templateIds") ? json.getJSONArray("templateIds").toJavaList(Long.class) : null;
        for (Object orgId : orgIds) {
            try {
                // Each org id must be a Number. Any other type throws ClassCastException, which
                // the catch below logs.
                IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, ((Number) orgId).longValue());
                OrgDCContext dcCtx = new OrgDCContext(model, scenario, fy, period, item(org));
                if (templateIds != null) {
                    // Each context gets its own copy, so changes one org's collection makes to its
                    // list do not reach the next org.
                    dcCtx.setAllExcuteTempIds(new ArrayList<>(templateIds));
                }
                // The group is read again for each org and is 0 when the context has no "group".
                dcCtx.setGroup(json.getLongValue("group"));
                log.info(String.format("data collect of org %s, message %s", org.getNumber(), messageId));
                new OrgDataCollectService(dcCtx).excute();
            } catch (Exception e) {
                // The failure is logged at info level with the raw id, and the loop goes on to the
                // next org.
                log.info(String.format("data collect of org %s failed, message %s: %s", orgId, messageId, e));
            }
        }
    }

    /**
     * The node must be non-null, since both of its fields are read directly.
     */
    private static SimpleItem item(IDNumberTreeNode node) {
        return SimpleItem.newOne(node.getId(), node.getNumber());
    }
}
