/*
 * Helpers for rerunning investment change handling and writing its logs. doHandleAfterMerge
 * selects non-recalled case page-dimension records for the context's model, scenario, year, target
 * parent org and target period, optionally narrowed by process numbers. Under a distributed lock
 * it pairs each record with its change case through buildPageDimAndCase and hands both maps to
 * InvCasePageDimRunService.reRunAfterMerge. getDim2CaseMap builds the same pair for page dims
 * picked by id. The other methods build handle-log records, resolve a currency through the org
 * member tree, and turn dimension and member number rows into member tree nodes after a fixed
 * member number mapping.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;

public class InvChangeHandleServiceHelper {

    /**
     * Returns page dim id to page dim as p1 and page dim id to its change case as p2.
     */
    public static Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getDim2CaseMap(Object[] selectedKey) {

        DynamicObject[] dims = BusinessDataServiceHelper.load(selectedKey, MetadataServiceHelper.getDataEntityType("bcm_invcasepagedim"));
        return buildPageDimAndCase(dims);

    }

    public static void handleAfterMerge(ExecuteContext ctx) {
        // No extra condition, so records of every process are rerun.
        doHandleAfterMerge(ctx, filter -> { });
    }

    public static void handleAfterMerge(ExecuteContext ctx, Collection<String> processes) {
        // Adds a condition that the linked case's process number is among the given ones.
        doHandleAfterMerge(ctx, filter -> filter.and("case.process.number", "in", processes));
    }

    private static void doHandleAfterMerge(ExecuteContext ctx, Consumer<QFilter> otherQFilter) {
        QFilter filter = new QFilter("model", "=", ctx.getModel().id);
        filter.and("scenario", "=", ctx.getScenario().id);
        filter.and("year", "=", ctx.getFy().id);
        filter.and("tarparentorg", "=", ctx.getOrg().id);
        filter.and("tarperiod", "=", ctx.getPeriod().id);
        // Recalled records are excluded so they are not rerun.
        filter.and("status", "!=", InvCaseHandleRunStatusEnum.RECALL.getIndex());
        // The caller's extra condition is added last, after the context filters.
        otherQFilter.accept(filter);
        // 按模型、情景、年度加锁
        try (DLock lock = DLock.create(getLockKey(ctx))
        ){
            // The load and rerun happen only while the lock is held; the early return on no
            // records still unlocks through finally.
            try {
                lock.lock();

                DynamicObject[] dimPages = BusinessDataServiceHelper.load("bcm_invcasepagedim",
                        InvCasePageDimService.allProperties(), filter.toArray());

                if (dimPages == null || dimPages.length == 0) {
                    return;
                }

                Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase = InvChangeHandleServiceHelper.buildPageDimAndCase(dimPages);

                InvCasePageDimRunService invCasePageDimRunService = new InvCasePageDimRunService(ctx);
                invCasePageDimRunService.reRunAfterMerge(dimAndCase);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Joins model, scenario and year ids with no separator, e.g. ids 1, 2 and 3 give "123"; org
     * and period are left out, so reruns for different orgs or periods in the same model, scenario
     * and year wait for each other.
     */
    public static String getLockKey(ExecuteContext ctx) {
        String model = ctx.getModel().getId().toString();
        String scenario = ctx.getScenario().getId().toString();
        String fy = ctx.getFy().getId().toString();
        return model + scenario + fy;
    }

    /**
     * Finds the org member by id in the entity member tree, uses that member's own model id and
     * returns the second element of the pair from getTransOrgAndCurbyOrgId for the given process
     * and currency.
     */
    public static String tranCurrency(String modelNum, Long orgid, String currency, String process) {
        IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelNum, "bcm_entitymembertree", orgid);
        long modelId = numberTreeNode.getModelId();
        return TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, modelId, process, currency).p2;
    }

    /**
     * Builds a handle log stamped with the current user and time and saves it at once.
     */
    public static void buildLog(Long dimPageId, Long caseId, InvCaseHandleRunStatusEnum resultType, String reason, DynamicObject dimPageObject) {
        DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("bcm_invchangehandlelog");
        logObject.set("casepagedim", dimPageId);
        logObject.set("case", caseId);
        logObject.set("status", resultType.getIndex());
        logObject.set("reason", reason);
        logObject.set("user", RequestContext.get().getUserId());
        logObject.set("handledate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{logObject});
    }

    /**
     * Same fields as buildLog but left unsaved, so callers can save many logs together.
     */
    public static DynamicObject buildLogDynamicObject(Long dimPageId, Long caseId, InvCaseHandleRunStatusEnum resultType, String reason) {
        DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject("bcm_invchangehandlelog");
        logObject.set("casepagedim", dimPageId);
        logObject.set("case", caseId);
        logObject.set("status", resultType.getIndex());
        logObject.set("reason", reason);
        logObject.set("user", RequestContext.get().getUserId());
        logObject.set("handledate", TimeServiceHelper.now());
        return logObject;
    }

    /*
     * 转成维度成员节点
     * */
    public static Map<String, IDNumberTreeNode> tranEntryToNode(List<DynamicObject> entry, String modelNumber) {
        // Keyed by dimension number, so a later row for the same dimension replaces an earlier
        // one.
        Map<String, IDNumberTreeNode> result = new HashMap<>(10);
        dimAndMem(entry, (dimNumber, memNUmber) -> {
            IDNumberTreeNode tempNode = MemberReader.findMemberByNumber(modelNumber, dimNumber, memNUmber);
            result.put(dimNumber, tempNode);
        });
        return result;
    }

    /**
     * Passes each row's dimension number and mapped member number to action, skipping rows where
     * either is empty after mapping.
     */
    public static void dimAndMem(List<DynamicObject> entry, BiConsumer<String, String> action) {
        for (DynamicObject object : entry) {
            String dimNumber = object.getString("dimnumber");
            String memNumber = object.getString("memnumber");
            // 固定的转换类型映射
            if ("EIRpt".equals(memNumber)) {
                memNumber = "IRpt";
            }
            if ("EIRpt".equals(memNumber)) {
                memNumber = "IRpt";
            }
            // Matching ignores case, so "erpt" becomes "Rpt"; a null member number matches nothing
            // and is skipped below.
            if ("ERpt".equalsIgnoreCase(memNumber)) {
                memNumber = "Rpt";
            } else if ("EIRpt".equalsIgnoreCase(memNumber)) {
                memNumber = "IRpt";
            } else if ("ERAdj".equalsIgnoreCase(memNumber)) {
                memNumber = "RAdj";
            }
            if (StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(memNumber)) {
                continue;
            }
            action.accept(dimNumber, memNumber);
        }

    }

    /*
     * * 维度页签维度存有对应的方案id，获取对应的处理方案
     * */
    private static Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> buildPageDimAndCase(DynamicObject[] dims) {
        // Several page dims can point to the same case, so the case id keeps the list of its page
        // dim ids.
        ArrayListMultimap<Long, Long> caseId2Dim = ArrayListMultimap.create();
        Map<Long, DynamicObject> dim2Case = Maps.newHashMap();
        Map<Long, DynamicObject> id2DyDims = new HashMap<>(dims.length);
        for (DynamicObject invCasePageDim : dims) {
            long caseId = invCasePageDim.getLong("case.id");
            long dimId = invCasePageDim.getLong("id");
            id2DyDims.put(dimId, invCasePageDim);
            caseId2Dim.put(caseId, dimId);
        }
        // keys() yields a case id once per page dim, so shared cases are requested once for each
        // page dim that refers to them.
        DynamicObject[] cases = BusinessDataServiceHelper.load(caseId2Dim.keys().toArray(),
                MetadataServiceHelper.getDataEntityType(InvChangeCaseService.ENTITY_NAME));
        for (DynamicObject aCase : cases) {
            long id = aCase.getLong("id");
            List<Long> dimList = caseId2Dim.get(id);
            // Every page dim of a loaded case maps to that case; page dims whose case does not
            // load get no entry in dim2Case.
            for (Long dimId : dimList) {
                dim2Case.put(dimId, aCase);
            }
        }
        return new Pair<>(id2DyDims, dim2Case);
    }

}
