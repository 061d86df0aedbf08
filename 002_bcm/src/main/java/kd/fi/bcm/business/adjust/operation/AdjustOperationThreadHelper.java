package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Loads adjustments group by group for the operations and runs operations off the calling
 * thread.
 */
public class AdjustOperationThreadHelper {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustOperationThreadHelper.class);

    private AdjustOperationThreadHelper() {
    }

    /**
     * Splits the ids into groups (one group unless the query parameter asks for batches), loads
     * each group's headers (bcm_rptadjust) and detail rows (bcm_rptadjustdata) and hands them to
     * the consumer: the headers as a list and the rows keyed by their header id. Both are mutable,
     * so the consumer may take handled records out of them. The fields loaded follow the query
     * parameter: the requested fields when some were added or a load type other than 0 is set,
     * otherwise the whole objects.
     */
    public static void groupAdjustList(List<?> pkids, AdjustOperQueryParam queryParam,
                                       BiConsumer<List<DynamicObject>, Map<Long, List<DynamicObject>>> consumer) {
        // Null or empty ids end the call at once, so the consumer is never called.
        if (pkids == null || pkids.isEmpty()) {
            return;
        }
        // Ids are turned into Long and duplicates dropped, so an id listed twice is loaded and
        // handed over only once.
        List<Long> ids = pkids.stream().map(LongUtil::toLong).distinct().collect(Collectors.toList());
        for (List<Long> group : AdjustQueryServiceHelper.batchHandlerAdjustDataList(ids, queryParam.isBatch())) {
            // An empty group is skipped, so no load runs with an empty "in" list and the consumer
            // never gets an empty call.
            if (group.isEmpty()) {
                continue;
            }
            List<DynamicObject> adjustDys = loadAdjusts(group, queryParam);
            // Rows are loaded for the same group, so the map holds only rows of the headers handed
            // over with it.
            Map<Long, List<DynamicObject>> adjustDatas = loadAdjustDatas(group, queryParam);
            consumer.accept(adjustDys, adjustDatas);
        }
    }

    private static boolean loadWithFields(AdjustOperQueryParam queryParam, boolean hasField) {
        // Any load type other than 0 forces a field load even when no field was requested.
        return hasField || queryParam.getLoadType() != 0;
    }

    private static List<DynamicObject> loadAdjusts(List<Long> ids, AdjustOperQueryParam queryParam) {
        QFilter[] filters = new QFilter("id", "in", ids).toArray();
        DynamicObject[] heads;
        if (loadWithFields(queryParam, queryParam.hasAdjustField())) {
            heads = BusinessDataServiceHelper.load("bcm_rptadjust", queryParam.getAdjustFieldStr(), filters);
        } else {
            // Without fields, whole headers are loaded by primary key using the type of a new
            // bcm_rptadjust object.
            heads = BusinessDataServiceHelper.load(ids.toArray(),
                    BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust").getDynamicObjectType());
        }
        // Copied into an ArrayList because Arrays.asList is fixed-size and the consumer may remove
        // handled headers.
        return new ArrayList<>(Arrays.asList(heads));
    }

    private static Map<Long, List<DynamicObject>> loadAdjustDatas(List<Long> ids, AdjustOperQueryParam queryParam) {
        QFilter[] filters = new QFilter("adjust", "in", ids).toArray();
        DynamicObject[] entries;
        if (loadWithFields(queryParam, queryParam.hasEntryField())) {
            entries = BusinessDataServiceHelper.load("bcm_rptadjustdata", queryParam.getEntryFieldStr(), filters);
        } else {
            // Loading whole rows needs their primary keys, so the row ids are first queried by
            // header id.
            Object[] entryIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjustdata", filters, null, -1).toArray();
            entries = BusinessDataServiceHelper.load(entryIds,
                    BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata").getDynamicObjectType());
        }
        // A header without rows gets no key here, so a lookup for it returns null rather than an
        // empty list.
        Map<Long, List<DynamicObject>> result = new HashMap<>(ids.size() * 2);
        for (DynamicObject entry : entries) {
            result.computeIfAbsent(DynUtils.getBaseId(entry, "adjust"), k -> new ArrayList<>(16)).add(entry);
        }
        return result;
    }

    /**
     * Runs the operation in the adjustment operation thread pool and returns its record at once.
     * The record counts the entries the operation covers and ends as successful, failed or
     * completed with errors; an exception the operation throws is recorded as an error.
     */
    public static AdjRecordLog excuteInThread(AdjustOperTypeEnum operType, Map<String, Object> params, OperationRunable runable) {
        // The record starts with the count taken from the work before the work runs.
        AdjRecordLog log = new AdjRecordLog(operType, params, runable.getCount());
        log.setStatus(AdjustOperationStatusEnum.STARTSTATUS.getStatus());
        // The record is returned before the work finishes, so the caller sees it still in
        // progress.
        ThreadPoolService.runInAdjustOperThread(() -> {
            try {
                runable.run(params, log);
            } catch (Throwable t) {
                LOG.error(t);
                log.addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
            } finally {
                // finish runs whether the work succeeded or threw, so the record always ends.
                log.finish();
            }
        });
        return log;
    }
}
