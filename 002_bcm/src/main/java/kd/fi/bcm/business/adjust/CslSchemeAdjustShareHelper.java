package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.task.batchOperationTask.NodeShareOperationTask;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 共享分录处理: share adjustments are copies of a source adjustment booked on another merge node;
 * the source keeps the relation in its shareentry rows (shareadjust, shareorg).
 */
public class CslSchemeAdjustShareHelper {

    /**
     * Static helpers only.
     */
    private CslSchemeAdjustShareHelper() {
    }

    /**
     * Shares the adjustments of the source merge node in the process (the rule function
     * shareJournal) onto the target merge node, replacing their earlier shares there. The result
     * holds a message per failure or warning and as message the JSON object
     * {"total": sources found, "success": sources shared, "fail": sources not shared,
     * "shares": [numbers of the new share adjustments]}.
     */
    public static OperationResult shareEntry(long modelId, long srcEntityId, long tarEntityId, long sceneId, long yearId, long periodId,
                                             long processId) {
        // Adjustments hold the process by number, so the id is turned into its number within the
        // model.
        String process = MemberReader.findProcessMemberById(MemberReader.findModelNumberById(modelId), processId).getNumber();
        QFilter filter = new QFilter("model", "=", modelId).and("scenario", "=", sceneId).and("year", "=", yearId)
                .and("period", "=", periodId).and("entity", "=", srcEntityId).and("process", "=", process);
        List<Long> srcIds = QueryServiceHelper.query("bcm_rptadjust", "id", filter.toArray()).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        // The target node travels as "tarorg" to both the task and the log.
        Map<String, Object> params = new HashMap<>(2);
        params.put("tarorg", tarEntityId);
        // The log is sized by the sources found. Its success count becomes "success" below.
        AdjRecordLog log = new AdjRecordLog(AdjustOperTypeEnum.SHAREOPERATION, params, srcIds.size());
        List<String> shares = new ArrayList<>(0);
        // With no sources no task runs: total 0, fail 0, shares empty, success true.
        if (!srcIds.isEmpty()) {
            NodeShareOperationTask task = new NodeShareOperationTask();
            // The context has no node. The target is known only from the params.
            task.set_ctx(new AdjustOperationContext(modelId, sceneId, yearId, periodId));
            task.setAdjustOperTypeEnum(AdjustOperTypeEnum.SHAREOPERATION);
            task.setPkIds(srcIds);
            task.setUserDefineParam(params);
            task.setLog(log);
            task.doJob();
            shares = task.getNewShareNumbers();
        }
        // Finished before its messages and counts are read.
        log.finish();
        OperationResult result = new OperationResult();
        result.setBillCount(srcIds.size());
        addInfos(result, log.getErrorMsgs(), ErrorLevel.Error);
        addInfos(result, log.getWarningMsgs(), ErrorLevel.Warning);
        // A single error marks the whole result failed, even when other sources were shared.
        // Warnings do not.
        result.setSuccess(!log.hasError());
        // An ordered fastjson object, so the keys come out in the order put.
        JSONObject message = new JSONObject(true);
        message.put("total", srcIds.size());
        message.put("success", log.getSuccessConut().get());
        // E.g. 5 sources found and 3 shared give fail 2.
        message.put("fail", srcIds.size() - log.getSuccessConut().get());
        message.put("shares", shares);
        result.setMessage(message.toJSONString());
        return result;
    }

    private static void addInfos(OperationResult result, List<String> msgs, ErrorLevel level) {
        for (String msg : msgs) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setMessage(msg);
            // Every info is titled with the share operation's name.
            info.setTitle(AdjustOperTypeEnum.SHAREOPERATION.getName());
            info.setErrorLevel(level.name());
            result.addErrorInfo(info);
        }
    }

    /**
     * Takes back the share adjustments of sources that are being sent back: their data leaves the
     * cube, they are deleted and the sources' rows pointing to them are removed.
     *
     * @param share2SrcMap share adjustment id to its source adjustment; nothing is done for null or
     *                     an empty map
     */
    public static void handleShareEntry(long modelId, long scene, long year, long period, Map<Long, DynamicObject> share2SrcMap) {
        if (share2SrcMap == null || share2SrcMap.isEmpty()) {
            return;
        }
        Set<Long> srcIds = new HashSet<>(share2SrcMap.size());
        // Several shares can come from one source; the set loads each source once.
        share2SrcMap.values().forEach(src -> srcIds.add(src.getLong("id")));
        deleteShareAdjusts(modelId, scene, year, period, share2SrcMap.keySet(), srcIds);
    }

    /**
     * Removes the share adjustments from the cube and the store, and drops the rows of the
     * sources' share entries that point to them.
     */
    public static void deleteShareAdjusts(long modelId, long scene, long year, long period, Collection<Long> shareIds, Collection<Long> srcIds) {
        if (shareIds == null || shareIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(shareIds);
        // The data leaves the cube before the adjustments are deleted from the store.
        AdjustCheckServiceHelper.doSysToMdd(modelId, scene, year, period, ids, false);
        DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[] {new QFilter("adjust", "in", ids)});
        DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[] {new QFilter("id", "in", ids)});
        // Without source ids the shares are deleted, but no source's shareentry is cleaned.
        if (srcIds == null || srcIds.isEmpty()) {
            return;
        }
        Set<Long> removed = new HashSet<>(ids);
        DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_rptadjust", "id,allshareorg,shareentry.shareadjust,shareentry.shareorg",
                new QFilter("id", "in", new ArrayList<>(srcIds)).toArray());
        for (DynamicObject source : sources) {
            // Rows pointing to shares not deleted here are kept.
            source.getDynamicObjectCollection("shareentry").removeIf(row -> removed.contains(DynUtils.getBaseId(row, "shareadjust")));
        }
        // All loaded sources are saved, whether or not a row was removed.
        SaveServiceHelper.save(sources);
    }
}
