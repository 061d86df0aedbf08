/*
 * Background task that generates elimination working papers for each organization in a FixedItem's
 * org list, running several organizations in parallel. execute copies the job parameters into
 * fields that every worker callable reads. generatePaperBatch looks up entity tree nodes, treats
 * nodes that share a number as one organization, rejects those without permission and submits the
 * rest in batches through doRun. Results accumulate in id2Message and successOrgSet, and the task
 * reports success only if every organization succeeded.
 */
package kd.fi.bcm.business.invest.taskjob;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.ObjIntConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class InvPaperGenerateJobHandler extends AbstractTask {

    protected static final Log LOG = LogFactory.getLog(InvPaperGenerateJobHandler.class);

    public static final String PARAM_FIXED_ITEM = "paperGenerateParam";
    public static final String IS_GENERATE_EMPTY_SHEET = "isGenerateEmptySheet";
    public static final String TEMPLATES = "templates";
    public static final String BACK = "generatePaperBack";
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";
    private long modelId;
    private long scenarioId;
    private long fyId;
    private long periodId;
    private boolean isGenerateEmptySheet;
    private Set<String> selectedTemplates;
    /**
     * A concurrent set is used because worker threads add to it; id2Message is written only on the
     * calling thread, in doRun and generatePaperBatch.
     */
    private final Set<Long> successOrgSet = new ConcurrentHashSet<>(16);
    private final Map<String, String> id2Message = new HashMap<>(16);

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "InvPaperGenerateJobHandler_1", "fi-bcm-business", new Object[0]), null);
        FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes((String) map.get(PARAM_FIXED_ITEM));
        isGenerateEmptySheet = (Boolean) ObjectSerialUtil.deSerializedBytes((String) map.get(IS_GENERATE_EMPTY_SHEET));
        selectedTemplates = (Set<String>) ObjectSerialUtil.deSerializedBytes((String) map.get(TEMPLATES));
        modelId = fixedItem.getModelId();
        scenarioId = fixedItem.getScenarioId();
        fyId = fixedItem.getFyId();
        periodId = fixedItem.getPeriodId();
        List<SimpleItem> orgList = fixedItem.getOrgList();
        int time = orgList.size();
        generatePaperBatch(orgList, (longNumber, index) -> {
            String desc = String.format(ResManager.loadKDString("正在进行第 %1$s / %2$s 次执行，组织 %3$s", "InvPaperGenerateJobHandler_2", "fi-bcm-business", new Object[0]), index + 1, time, longNumber);
            // Progress is the share of organizations already reached, e.g. index 2 of 4 gives 100
            // * 2 / 4 = 50.
            feedbackProgress(100 * index / time, desc, null);
        });
        HashMap<String, Object> result = new HashMap<>(4);
        // True only if every org id, including ids copied from shared-number nodes at the end of
        // the batch, ended up in successOrgSet.
        result.put(SUCCESS, successOrgSet.size() == orgList.size());
        result.put(MESSAGE, id2Message);
        feedbackCustomdata(result);
    }

    private void generatePaperBatch(List<SimpleItem> orgList, ObjIntConsumer<String> notifyProgress) {
        Map<Long, Long> dis = new HashMap<>(16);
        Set<Object> orgIds = orgList.stream().map(SimpleItem::getId).collect(Collectors.toSet());
        DynamicObjectCollection nodeDyns = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber", new QFBuilder("id", "in", orgIds).toArray());
        // If a node id appears twice, the first long number is kept.
        Map<Long, String> id2LongNumber = nodeDyns.stream().collect(Collectors.toMap(k -> k.getLong("id"), dy -> dy.getString("longnumber"), (v1, v2) -> v1));
        // Nodes sharing a number keep the first id; in dis, each later id maps to that first id,
        // so only first ids reach the permission check and the task list.
        Map<String, Long> collect = nodeDyns.stream().collect(Collectors.toMap(k -> k.getString("number"), dy -> dy.getLong("id"), (v1, v2) -> {
            dis.put(v2, v1);
            return v1;
        }));
        Collection<Long> allDistinctOrg = collect.values();
        Set<Long> hasPermOrg = Sets.newHashSet(allDistinctOrg);
        InvRelationSearchService.dealNoPermOrg(hasPermOrg, modelId);
        // The ids that dealNoPermOrg leaves out of hasPermOrg form the set of organizations
        // without permission.
        Sets.SetView<Long> difference = Sets.difference(Sets.newHashSet(allDistinctOrg), hasPermOrg);

        List<Callable<Pair<Long, String>>> tasks = new ArrayList<>(16);
        // Number of tasks per batch; with a single processor this is 0, so no batch fills and
        // every task waits for the final doRun call.
        int threadNumber = Runtime.getRuntime().availableProcessors() - 1;
        for (int i = 0; i < orgList.size(); i++) {
            SimpleItem org = orgList.get(i);
            Long id = org.getId();
            notifyProgress.accept(id2LongNumber.get(id), i);
            Long shareId;
            // An org is rejected if it, or the id it shares a number with, lacks permission. A
            // shared-number duplicate gets no task of its own and takes its result from that id.
            if (difference.contains(id) || (Objects.nonNull(shareId = dis.get(id)) && difference.contains(shareId))) {
                id2Message.put(id.toString(), ResManager.loadKDString("无权或只读不能生成底稿。", "InvPaperGenerateJobHandler_3", "fi-bcm-business", new Object[0]));
            } else if (hasPermOrg.contains(id)) {
                tasks.add(() -> generatePaperForOrgUnit(id));
                doRun(tasks.size() == threadNumber, tasks, dis);
            }
        }
        // Runs whatever is left over from the last partial batch.
        doRun(!tasks.isEmpty(), tasks, dis);
        // Duplicates are counted as successful when the id they share a number with succeeded.
        dis.entrySet().stream().filter(entry -> successOrgSet.contains(entry.getValue())).forEach(entry -> successOrgSet.add(entry.getKey()));
    }

    /**
     * Runs the queued callables on the pool, records each returned message under its org id and
     * under every duplicate mapped to it, then clears the list for the next batch.
     */
    private void doRun(boolean isRun, List<Callable<Pair<Long, String>>> tasks, Map<Long, Long> dis) {
        if (isRun) {
            List<Pair<Long, String>> resultList;
            resultList = ThreadPoolService.runInUpdateTemplateLinkInfoThreadForCallable(tasks.toArray(new Callable[0]));
            for (Pair<Long, String> pair : resultList) {
                id2Message.put(pair.p1.toString(), pair.p2);
                dis.entrySet().stream().filter(entry -> entry.getValue().equals(pair.p1)).forEach(entry -> {
                    id2Message.put(entry.getKey().toString(), pair.p2);
                });
            }
            tasks.clear();
        }
    }


    /**
     * Runs on a worker thread using the fields that execute set. A negative count is reported as
     * 0, and any extra text from the service is appended. On an exception the error message is
     * returned and the org is not marked successful.
     */
    private Pair<Long, String> generatePaperForOrgUnit(Long orgId) {
        InvElimPaperGenerateService invElimPaperGenerateService = new InvElimPaperGenerateService(modelId, scenarioId, fyId, periodId, orgId);
        invElimPaperGenerateService.setTemplateList(selectedTemplates);
        invElimPaperGenerateService.setInvestGenWay(isGenerateEmptySheet);
        String msg;
        try {
            Pair<Integer, String> result = invElimPaperGenerateService.generatePaper();
            int p1Max = Math.max(result.p1, 0);
            msg = String.format(ResManager.loadKDString("生成%1$s个抵销底稿。", "InvPaperGenerateJobHandler_4", "fi-bcm-business", new Object[0]), p1Max).concat(Objects.isNull(result.p2) ? " " : result.p2);
            successOrgSet.add(orgId);
        } catch (Exception e) {
            LOG.error(e);
            msg = String.format(ResManager.loadKDString("生成底稿失败：%1$s", "InvPaperGenerateJobHandler_5", "fi-bcm-business", new Object[0]), e.getMessage());
        }
        return Pair.onePair(orgId, msg);
    }

}
