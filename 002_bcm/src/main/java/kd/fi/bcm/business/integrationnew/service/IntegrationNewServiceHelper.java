/*
 * Runs one integration service for an org, scheme and currency, and records the outcome in the
 * execution record, the collect-log entity, the schedule log and the notice. execute first calls
 * executeBefore, which marks the execution record running under a distributed lock named by the
 * org, scheme and currency. It then calls doExecute, which builds the service reflectively and
 * runs it, and finally executeAfter, which writes the success or debug log under the same lock and
 * may run business rules; any exception goes to writeErrorLog. Services of one key share counters
 * held in the context's custom params ("servicenum", "servicefailnum", "servicefailMsg",
 * "insertCount"), and only the caller that brings a count to its end writes the final log row.
 * When no notice of a call is still running, calculations are queued per distinct org, year and
 * period.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.NoticeStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * Every member is static; all run state is carried by the IIntegrateContext passed in.
 */
public class IntegrationNewServiceHelper {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntegrationNewServiceHelper.class);

    /**
     * Sentinel that writeErrorLog stores in the "servicenum" map for a key after writing that
     * key's error row; a later failure that finds this value returns without writing another row.
     */
    private static final int ctrlErrorLogOnlyOne = 666;

    /**
     * Custom-param key holding the epoch milliseconds at which doExecute started the service;
     * writeSuccessLog subtracts it from the end time, and addSuccessLog copies it into the
     * record's modifydate.
     */
    private static final String STARTTIME = "startTime";

    /**
     * Used both as a custom-param key and as the execution record's field name; the success and
     * error paths store the current epoch milliseconds under it before saving.
     */
    private static final String ENDTIME = "endtime";

    /**
     * Custom-param key for the call id that groups notice rows; updateNoticeLog uses it to decide
     * whether the whole call has finished.
     */
    private static final String CALLID = "callId";

    /**
     * Custom-param key for the notice row to update; when it is absent, updateNoticeLog does
     * nothing.
     */
    private static final String NOTICELOGID = "noticeLogId";

    /**
     * Entry point; it always returns null and does not rethrow the caught exception, so callers
     * learn of a failure only through the rows writeErrorLog saves. A failure in executeBefore,
     * such as not getting the lock, skips the service run entirely.
     */
    public static Object execute(IIntegrateContext context) {
        log.startWatch();
        try {
            executeBefore(context);
            doExecute(context);
            executeAfter(context);
            log.warn("--execute--");
        } catch (Exception e) {
            // A business exception already carries a user-facing message, so that message is used
            // as is; any other exception is condensed into a cause summary by ThrowableHelper.
            String errorStr = e instanceof KDBizException ? e.getMessage() : ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
            log.error("--execute--\n" + e);
            // Any failure is recorded here and counted against the shared fail counter, including
            // one thrown while writing the success log in executeAfter.
            writeErrorLog(context, errorStr);
        }
        return null;
    }
    
    /**
     * The context's service class must be an AbstractIntegrateService subclass with a public
     * constructor taking IIntegrateContext. A missing constructor, a throwing constructor and a
     * failed cast all become the same "service not found" KDBizException, naming the org and
     * scheme p2 values.
     */
    private static void doExecute(IIntegrateContext context){
        
        AbstractIntegrateService servive = null;
        try {
            servive = (AbstractIntegrateService)context.getServiceClass().getConstructor(IIntegrateContext.class).newInstance(context);
        } catch (Throwable e) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有找到服务: %s",
                    "IntegrationNewServiceHelper_1", "fi-bcm-business", new Object[0]), context.getOrg().p2+"--"+context.getSchema().p2));
        }
        
        if(servive == null){
            throw new KDBizException(String.format(ResManager.loadKDString("没有找到服务: %s",
                    "IntegrationNewServiceHelper_1", "fi-bcm-business", new Object[0]), context.getOrg().p2+"--"+context.getSchema().p2));
        }

        // the execute start
        context.putCustomParam(STARTTIME, System.currentTimeMillis());

        // The start time stored just above is read back by addSuccessLog and writeSuccessLog once
        // the service has returned.
        servive.execute();
    }
    
    /**
     * Logging goes through mutexLog so that services of the same org, scheme and currency update
     * the shared counters one at a time. After that, the P002 global switch picks the rule path.
     * With it on, rules run when the model allows it and "noTemplate" is set. With it off, rules
     * run only for scheduled runs, and only once the service counter has reached zero.
     */
    private static void executeAfter(IIntegrateContext ctx){
        if(DebugServiceHelper.isDebugModel()){
            mutexLog(IntegrationNewServiceHelper::addDebugLog ,ctx);
            // Clears the accumulated debug text once it has been written.
            ctx.putCustomParam("msg", null);
        } else{
            mutexLog(IntegrationNewServiceHelper::addSuccessLog ,ctx);
        }

        // Drops the execution record from the context after logging.
        ctx. putCustomParam("log", null);
        if(ConfigServiceHelper.getGlobalBoolParam("P002")) {
            // Model-level switch, looked up by the model id, that must also be on before any rule
            // runs in this branch.
            if(HWModelParamUtil.getIsExecuteRule(ctx.getModel().p1)) {
                // The "scene" param must be present here, since its p1 and p2 are read without a
                // null check.
                Pair<Long,String> scence = (Pair<Long,String>) ctx.getCustomParam("scene");
                BizRuleExecParam p = new BizRuleExecParam(ctx.getModel().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM,ctx.getOrg().p1,ctx.getOrg().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM,ctx.getFy().p1, ctx.getFy().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM,ctx.getPeriod().p1, ctx.getPeriod().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM,ctx.getCurrency().p1, ctx.getCurrency().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM,scence.p1, scence.p2);

                // Only the presence of "noTemplate" is checked, not its value.
                Object noTemplate = ctx.getCustomParam("noTemplate");
                List<Long> ruleIds = new ArrayList<>();
                if (null != noTemplate){
                    // 取当前模型下已启用且未删除的业务规则
                    QFilter filter1 = new QFilter("model", QCP.equals, ctx.getModel().p1);
                    filter1.and("deletestatus", QCP.equals, false);
                    filter1.and("status", QCP.equals, "1");

                    // Loads the enabled, non-deleted rules of the model through the cache, with
                    // "executeseq" as the order; the returned map is keyed by rule id, and each
                    // key is turned into a Long through its string form.
                    ruleIds = BusinessDataServiceHelper.loadFromCache("bcm_bizruleentity", "id", new QFilter[]{filter1}, "executeseq").keySet().stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
                    // An empty result runs nothing.
                    if (null != ruleIds && !ruleIds.isEmpty())
                        BizRuleExecStarter.execBizRule(ruleIds, p, true, false);
                }

            }
        } else {
            // 定时调度时，在最后一个方案执行完后执行业务规则
            if(ctx.getCustomParam("isFromSchedule")!=null && (Boolean) ctx.getCustomParam("isFromSchedule") && isLastService(ctx)) {
                // Runs every period-effective rule once for each org listed in "org2currency".
                execBizRule( ctx);
            }
        }
    }

    /**
     * Looks up the counter under the org p2 plus the scheme p2, with no currency part; the map
     * must hold that key, because the Integer is unboxed. Returns true when the counter stands at
     * zero.
     */
    private static boolean isLastService(IIntegrateContext ctx) {
        Map<String,Integer> servicenums = (Map<String,Integer>)ctx.getCustomParam("servicenum");
        int servicenum = servicenums.get(ctx.getOrg().p2 + ctx.getSchema().p2);
        return servicenum == 0;
    }

    /**
     * Rule ids are computed once for the model and target period. Each org in the "org2currency"
     * map (org id to currency pair) then gets its own run, with that org as entity and its
     * currency, plus the year, period and scene from the context.
     */
    private static void execBizRule(IIntegrateContext ctx) {
        // 查当前模型在目标期间生效的取数规则
        List<Long> bizRuleIds = getBizRuleIds(ctx.getModel().p1, ctx.getPeriod().p1);

        Map<Long, Pair<Long, String>> currencys = (Map<Long, Pair<Long, String>>) ctx.getCustomParam("org2currency");
        // Entries are grouped by currency, so the outer key is the currency pair and each inner
        // entry maps one org's id to that pair.
        Map<Pair<Long, String>, List<Map.Entry<Long, Pair<Long, String>>>> map = currencys.entrySet().stream().collect(Collectors.groupingBy(c -> c.getValue()));


        // For example, {101→(1,C1), 102→(1,C1), 103→(2,C2)} gives groups (1,C1):[101,102] and
        // (2,C2):[103], so there are three rule runs, one per org; grouping does not change how
        // many runs happen.
        map.forEach((k, v) -> {

            for (Map.Entry<Long, Pair<Long, String>> entry : v) {

                BizRuleExecParam p = new BizRuleExecParam(ctx.getModel().p2);
                p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, k.p1, k.p2);
                // The entity number is read from the member cache by org id, so that member must
                // exist in the model.
                p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, entry.getKey(), MemberReader.findEntityMemberById(ctx.getModel().p1, entry.getKey()).getNumber());
                // 填入维度
                setCommonParams(p, ctx);

                // Each run gets a fresh BizRuleExecParam, so the dimensions of one org never carry
                // into the next.
                BizRuleExecStarter.execBizRule(bizRuleIds, p, false);

            }
        });



    }

    /**
     * Loads every field of each bcm_isbizrule row of the model and keeps the bizrule_id of those
     * rows that isEffective accepts for the period. Ids are not de-duplicated, so two rows for one
     * rule add it twice.
     */
    private static List<Long> getBizRuleIds(Long modelid, Long periodid) {
        List<Long> bizRuleIds = new ArrayList<>();

        // 载入当前模型下的所有业务规则
        DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_isbizrule", String.join(",", EntityMetadataCache.getDataEntityType("bcm_isbizrule").getAllFields().keySet()), new QFilter[]{new QFilter("model", "=", modelid)});
        // 判断它是否在目标期间执行，是则加入
        for (DynamicObject d : doc) {
            Long bizruleid = d.getLong("bizrule_id");
            if(isEffective(modelid, bizruleid, periodid))
                bizRuleIds.add(bizruleid);

        }
        return bizRuleIds;
    }

    /**
     * A rule with no scope rows on the period dimension has no period restriction and counts as
     * effective; otherwise it is effective only when the period id equals one of the scoped
     * members. Example: scope members {11,12} with period 13 give false, and with period 12 give
     * true.
     */
    private static boolean isEffective(Long modelid, Long bizruleid, Long periodId) {
        // Resolved on each call, so getBizRuleIds repeats this lookup for every rule.
        long periodDimensionId = BizRuleUtil.getPeriodDimensionId(modelid);
        QFilter filter = new QFilter("bizrule", QCP.equals, bizruleid);
        filter.and("dimension", QCP.equals, periodDimensionId);
        DynamicObjectCollection scopeColl = QueryServiceHelper.query("bcm_bizrulescope", "member", new QFilter[]{filter});

        if(scopeColl == null || scopeColl.isEmpty())
            return true;

        for (DynamicObject scope : scopeColl) {
            // periodId is unboxed and compared numerically with the scope's member id.
            if(periodId==scope.getLong("member"))
                return true;
        }
        return false;
    }

    /**
     * Adds the year, period and scene pairs that every org's run shares; the "scene" param must be
     * present.
     */
    private static void setCommonParams(BizRuleExecParam p, IIntegrateContext ctx) {
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM,ctx.getFy().p1, ctx.getFy().p2);
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriod().p1, ctx.getPeriod().p2);
        Pair<Long,String> scence = (Pair<Long,String>)ctx.getCustomParam("scene");
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, scence.p1, scence.p2);

    }

    /**
     * The key is the org, scheme and currency p2 joined. While the record has not failed and the
     * counter is still positive, this service's InsertOlapCount is added to the key's running
     * total in "insertCount". The counter is then decremented. Reaching zero means this is the
     * last service, which either writes an unmapped-members row (when "reportList" is set) or
     * marks the record successful and writes the success row. A nonzero counter instead advances
     * the shared finished counter, and the last expected service writes the stored error.
     */
    private static DynamicObject addSuccessLog(IIntegrateContext ctx){
        DynamicObject schemeLog = (DynamicObject)ctx.getCustomParam("log");
        int status = schemeLog.getInt("collectstatus");
        String serviceSchemeKey = ctx.getOrg().p2+ctx.getSchema().p2+ctx.getCurrency().p2;
        Map<String,Integer> servicenums = (Map<String,Integer>)ctx.getCustomParam("servicenum");
        // The key must already be in the map, since the value is unboxed.
        int servicenum = servicenums.get(serviceSchemeKey);
        if((CollectStatusEnum.FAIL.getValue() != status) && servicenum > 0){

            // A missing count counts as zero.
            int count = ctx.getCustomParam("InsertOlapCount")==null?0:(int)ctx.getCustomParam("InsertOlapCount");
            Map<String, Integer> insertCount =(Map<String, Integer>) ctx.getCustomParam("insertCount");
            Integer totalCount = insertCount.getOrDefault(serviceSchemeKey,0);
            insertCount.put(serviceSchemeKey,totalCount+count);
        }
        // Recorded before the decrement, so the last service's trace id is included when the final
        // row reads the list.
        addTraceId(serviceSchemeKey, ctx);
        // The decremented value is written back into the shared map, so the next service of the
        // key sees it.
        servicenum--;
        servicenums.put(serviceSchemeKey, servicenum);

        // When unmapped members are listed under "reportList", the final row carries them as JSON
        // in its error text, and the execution record is not marked successful here.
        if(ctx. getCustomParam("reportList") != null) {
            if(servicenum == 0){
                DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
                DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
                // The row id comes from the global id generator, not from the save.
                dyObj.set("id", GlobalIdUtil.genGlobalLongId());
                dyObj.set("model", ctx.getModel().p1);
                dyObj.set("fy", ctx.getFy().p1);
                dyObj.set("period",ctx.getPeriod().p1);
                Pair<Long,String> currency = (Pair<Long,String>)ctx.getCustomParam("currency");
                dyObj.set("currency", currency.p1);
                dyObj.set("org", ctx.getOrg().p1);
                dyObj.set("scheme", ctx.getSchema().p1);
                dyObj.set("dimmembers", "");
                dyObj.set("datafrom", null);
                dyObj.set("error", String.format(ResManager.loadKDString("存在未映射成员：reportList:%s", "IntegrationNewServiceHelper_8", "fi-bcm-business", new Object[0]), JSON.toJSONString(ctx.getCustomParam("reportList"))));
                dyObj.set("result",ResManager.loadKDString("空", "IntegrationNewServiceHelper_0", "fi-bcm-business", new Object[0]));
                dyObj.set("collector", RequestContext.get().getUserId());
                dyObj.set("collecttime", getCurrentDate());
                // Links the row to the execution record by its id.
                dyObj.set("executerec", schemeLog.getLong("id"));
                dyObj.set("importmode", ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1));
                // Passing -1 as the length turns off truncation in setImportmode.
                dyObj.set("clearconfig", setImportmode(ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), ctx.getModel().p1, ctx.getSchema().p1, -1));
                logObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
                SaveServiceHelper.save(new DynamicObject[]{dyObj});
            }

        }

        if(ctx. getCustomParam("reportList") == null){
            // A record already marked FAIL by an earlier service of the key is not overwritten
            // with success.
            if ((CollectStatusEnum.FAIL.getValue() != status) && servicenum == 0) {
                schemeLog.set("checkstatus", CheckStatusEnum.SUCCESS.getValue());
                schemeLog.set("collectstatus", CollectStatusEnum.SUCCESS.getValue());
                // modifydate keeps the start time rather than the save time, and writeErrorLog
                // later subtracts it from the end time.
                schemeLog.set("modifydate", ctx.getCustomParam(STARTTIME));
                // ENDTIME must be set before writeSuccessLog is called, because it subtracts
                // STARTTIME from ENDTIME.
                ctx.putCustomParam(ENDTIME,  System.currentTimeMillis());
                schemeLog.set(ENDTIME, ctx.getCustomParam(ENDTIME));
                // 不更新最后修改日期
                OperateOption op = OperateOption.create();
                op.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.save(new DynamicObject[]{schemeLog}, op);

                // Writes the success row, then updates the schedule log and the notice.
                writeSuccessLog(ctx, schemeLog);
            }
        }

        // 等全部集成完再填值
        if(servicenum != 0){

            // "servicetotalnum" holds how many services the key expects; it must be set here,
            // along with a fail-count entry for the key.
            Integer servicenumtotal = (Integer)ctx.getCustomParam("servicetotalnum");
            Map<String,Integer> servicefailnum = (Map<String,Integer>)ctx.getCustomParam("servicefailnum");
            String serviceSchemeKeyFail = serviceSchemeKey+"fail";
            Integer num = servicefailnum.get(serviceSchemeKeyFail);
            // The "fail" entry counts services of the key that finished without being the last.
            // Example: with a total of 3 and a count of 1, 3−1 = 2 > 1, so the count becomes 2;
            // with a count of 2 the difference is 1, and this service writes the stored error
            // instead.
            if((servicenumtotal-num>1)){
                num+=1;
                servicefailnum.put(serviceSchemeKeyFail,num);
            }else{
                // 最后一个取初始错误信息
                Map<String,String> servicefailMsg = (Map<String,String>)ctx.getCustomParam("servicefailMsg");
                String serviceSchemeKeyFailMsg = serviceSchemeKeyFail+"Msg";
                // Reset so that writeErrorLog adds nothing more to the accumulated count for this
                // service.
                ctx.putCustomParam("InsertOlapCount",0);
                // This method runs inside mutexLog under this same named lock; the lock is
                // force-released before writeErrorLog, which asks for it again through mutexLog.
                DLock.forceUnlock("fi.bcm." + "IntegrationNewServiceHelper." + ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2 + "log");
                // The message passed here is the one an earlier failure of this key stored, not a
                // message from this service.
                writeErrorLog(ctx,servicefailMsg.get(serviceSchemeKeyFailMsg));
            }

        }

        return schemeLog;
    }

    /**
     * Keeps a comma-separated list of request trace ids per key in "servicefailMsg", under key +
     * "traceId"; nothing happens when the request has no trace id. The "servicefailMsg" map must
     * be present. Example: stored "a1" with current "b2" gives "a1,b2", while current "a1" leaves
     * the list as is. The check is a substring test, so an id contained in an existing one is also
     * skipped.
     */
    private static void addTraceId(String serviceSchemeKey, IIntegrateContext ctx) {
        String traceId = RequestContext.get().getTraceId();
        if (traceId == null){
            return;
        }
        /* 记录traceid */
        Map<String, String> servicefailMsg = (Map<String,String>)ctx.getCustomParam("servicefailMsg");
        String traceId2 = servicefailMsg.get(serviceSchemeKey + "traceId");
        if (traceId2 == null){
            servicefailMsg.put(serviceSchemeKey + "traceId", traceId);
        } else if (! traceId2.contains(traceId)){
            servicefailMsg.put(serviceSchemeKey + "traceId", traceId2 + "," + traceId);
        }
    }

    /**
     * Builds the success row. Its error text joins the inserted-row total, the "spendTimeMessage"
     * and "checkresult" texts, the trace ids with the local IP, the interface timing text and the
     * cleaned-report text. After the row is saved, the schedule log is set to SUCCESS and the
     * notice to COMPLETE with this row's id, which can start the call's calculations.
     */
    private static void writeSuccessLog(IIntegrateContext ctx, DynamicObject schemeLog){
        Boolean isEntryIntergate = (Boolean)ctx.getCustomParam("isEntryIntergate");

        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        Long id = GlobalIdUtil.genGlobalLongId();
        logObj.set("id", id);
        logObj.set("model", ctx.getModel().p1);
        logObj.set("fy", ctx.getFy().p1);
        logObj.set("period",ctx.getPeriod().p1);
        Pair<Long,String> currency = (Pair<Long,String>)ctx.getCustomParam("currency");
        logObj.set("currency", currency.p1);
        logObj.set("org", ctx.getOrg().p1);
        logObj.set("scheme", ctx.getSchema().p1);
        logObj.set("batch",ctx.getCustomParam("batchname"));

        logObj.set("dimmembers", "");
        logObj.set("datafrom", null);
        // Missing texts become empty strings, so the concatenation below never shows "null".
        String spendTimeMessage = ctx.getCustomParam("spendTimeMessage")==null?"":(String)ctx.getCustomParam("spendTimeMessage");
        String checkresult = ctx.getCustomParam("checkresult")==null?"":(String)ctx.getCustomParam("checkresult");

        Map<String, Integer> insertCount = (Map<String, Integer>)ctx.getCustomParam("insertCount");
        String serviceSchemeKey = ctx.getOrg().p2+ctx.getSchema().p2+ctx.getCurrency().p2;
        // The total that addSuccessLog and writeErrorLog accumulated across all services of the
        // key.
        Integer totalCount = insertCount.getOrDefault(serviceSchemeKey,0);
        String countStr = String.format(ResManager.loadKDString("集成条数：%s;", "IntegrationNewServiceHelper_15",
            "fi-bcm-business", new Object[0]), totalCount);
        String msg = countStr.concat(spendTimeMessage).concat(checkresult);
        String traceMsg = getTraceIdMsg(serviceSchemeKey, ctx);

        String interfaceMsg = getInterfaceMsg(serviceSchemeKey,ctx);
        String cleanRptsMsg = getCleanRptsMsg(ctx);
        logObj.set("error", msg + traceMsg + interfaceMsg + cleanRptsMsg);
        logObj.set("result",   ResManager.loadKDString("采集成功",
               "IntegrationNewServiceHelper_9", "fi-bcm-business", new Object[0]));
        logObj.set("collector", RequestContext.get().getUserId());
        logObj.set("collecttime",getCurrentDate());
        logObj.set("executerec",schemeLog.getLong("id"));
        logObj.set("collectorstate",CollectStatusEnum.SUCCESS.getValue());
        logObj.set("checkstate", CheckStatusEnum.SUCCESS.getValue());
        logObj.set("importmode", ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1));
        logObj.set("clearconfig", setImportmode(ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), ctx.getModel().p1, ctx.getSchema().p1, -1));
        logObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
        // ENDTIME and STARTTIME must both be set as Long values; addSuccessLog sets ENDTIME right
        // before calling this method.
        Long spend = (Long) ctx.getCustomParam(ENDTIME) - (Long) ctx.getCustomParam(STARTTIME);
        StringBuilder sb = calculate(spend);

        StringBuilder spendString = new StringBuilder();
        // The record's endtime and modifydate must both be non-null, since their times are read
        // for this log line.
        log.info(spendString.append("cost and starttime endtime:").append(spend).append(",").append(schemeLog.getDate("endtime").getTime()).append(",")
                .append(schemeLog.getDate("modifydate").getTime()).append(",").append(sb).toString());
        logObj.set("spend", sb.toString());

        // Step "B" marks an entry-level integration; "A" marks any other, including a missing
        // flag.
        if(isEntryIntergate!=null && isEntryIntergate){
            logObj.set("step", "B");
        }else{
            logObj.set("step", "A");
        }
        SaveServiceHelper.save(new DynamicObject[]{logObj});
        updateScheduleLog(ctx, CollectStatusEnum.SUCCESS.getValue());
        updateNoticeLog(ctx, CollectStatusEnum.COMPLETE.getValue()+"", id);
    }

    /**
     * Does nothing without a notice id. Otherwise it records the status and result row on the
     * notice, flags a failed, not-yet-calculated notice as needing no calculation, and saves it.
     * Then, if no notice of the call is still running, it queues the calculations and marks the
     * remaining notices calculated.
     */
    private static void updateNoticeLog(IIntegrateContext ctx, String exestatus, Long integratereslogId) {
        Long noticeLogId = (Long)ctx.getCustomParam(NOTICELOGID);
        if(noticeLogId ==null){
            return;
        }

        DynamicObject log = BusinessDataServiceHelper.loadSingle(noticeLogId, "bcm_integration_notice");
        log.set("exestatus", exestatus);
        log.set("integratereslog", integratereslogId);

        // 如果集成失败的，不需要执行计算
        if ((CollectStatusEnum.FAIL.getValue()+"").equals(exestatus) && NoticeStatusEnum.NOT_CALCULATED.getValue().equals(log.getString("calculatestatus"))){
            // The failed notice leaves the NOT_CALCULATED set, so doCalculate below does not queue
            // work for it.
            log.set("calculatestatus", NoticeStatusEnum.FAIL_NOT_NEED_CALCULATE.getValue());
        }

        // Saved before the completeness check, so the check sees this notice's new status.
        SaveServiceHelper.save(new DynamicObject[]{log});

        Long callId = (Long) ctx.getCustomParam(CALLID);
        boolean isCompleteAll = checkIsCompleteAll(callId);
        if (isCompleteAll) {
            // The order matters: doCalculate selects notices that are still NOT_CALCULATED, so it
            // must run before updateCalculatestatus flips them.
            doCalculate(callId, ctx);
            updateCalculatestatus(callId);

        }

    }

    /**
     * 更新所有setcode的calculatestatus为已计算
     */
    private static void updateCalculatestatus(Long callId) {
        // Touches only rows of this call that are still NOT_CALCULATED, so notices flagged as
        // needing no calculation stay unchanged.
        String sql = "update t_bcm_integrationnotice set fcalculatestatus = '"+ NoticeStatusEnum.CALCULATED.getValue()+"' where fcallid = "+callId+" and fcalculatestatus = '"+NoticeStatusEnum.NOT_CALCULATED.getValue()+"'";
        DB.execute(BCMConstant.DBROUTE, sql);
    }

    /**
     * One background task is queued per distinct org/fy/period/currency row. Each task calls
     * executeCalculate with this context's model and scene and the row's org, fy and period.
     */
    private static void doCalculate(Long callId, IIntegrateContext ctx) {
        // Reads only the notices of this call that are still NOT_CALCULATED, together with the
        // org, year, period and currency numbers of their execution records.
        QFilter callQf = new QFilter("callid", "=", callId);
        QFilter calculatestatusQf = new QFilter("calculatestatus", "=", NoticeStatusEnum.NOT_CALCULATED.getValue());
        String selectField = "integrateexeclog.org.number,integrateexeclog.fy.number,integrateexeclog.period.number,integrateexeclog.currency.number";
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_integration_notice", selectField, new QFilter[]{callQf, calculatestatusQf});
        // Duplicate org/year/period/currency rows are collapsed, so each combination is queued
        // once.
        query = getDistinctQuery(query);
        query.forEach(e -> {

            IRunner runner = () -> {
                log.info("executeCalculate param is:" + ctx.getModel().p2 + ";" + e.getString("integrateexeclog.org.number") + ";" + ctx.getScene().p2+ ";" + e.getString("integrateexeclog.fy.number") + ";" + e.getString("integrateexeclog.period.number"));
                MergeControlService.getInstance().executeCalculate(ctx.getModel().p2, e.getString("integrateexeclog.org.number"), ctx.getScene().p2, e.getString("integrateexeclog.fy.number"), e.getString("integrateexeclog.period.number"));
            };
            ThreadPoolService.runInCalAfterIntegrateThread(runner);
        });
    }

    /**
     * Keeps the first row for each key built by joining the four numbers, in query order. Example:
     * rows (E1,FY1,P01,C1), (E1,FY1,P01,C1) and (E1,FY1,P02,C1) leave the first and the third.
     */
    private static DynamicObjectCollection getDistinctQuery(DynamicObjectCollection query) {
        DynamicObjectCollection res = new DynamicObjectCollection();
        Set<String> checkSet = new HashSet(query.size());
        for (DynamicObject obj : query){
            String key = obj.getString("integrateexeclog.org.number") + obj.getString("integrateexeclog.fy.number") + obj.getString("integrateexeclog.period.number") + obj.getString("integrateexeclog.currency.number");
            if (checkSet.add(key)){
                res.add(obj);
            }
        }
        return res;
    }

    /**
     * A per-call lock serialises the check. If the lock cannot be had within 3000 ms, or the query
     * fails, the answer is false and this caller triggers no calculation. The call counts as
     * complete when none of its notices has exestatus RUNNING.
     */
    private static boolean checkIsCompleteAll(Long callId) {
        DLock lock = DLock.create("checkIsCompleteAll." + callId);
        try {
            if(!lock.tryLock(3000L)) {
                return false;
            }
            QFilter callQf = new QFilter("callid", "=", callId);
            QFilter exestatusQf = new QFilter("exestatus", "=", CollectStatusEnum.RUNNING.getValue()+"");
            return !QueryServiceHelper.exists("bcm_integration_notice", new QFilter[]{callQf,exestatusQf});
        } catch (Throwable e) {
            log.error("checkIsCompleteAll fail :" + callId, e);
            return false;
        } finally {
            if(lock != null) {
                lock.unlock();
            }
        }

    }

    /**
     * Returns nothing when no reports were cleaned; otherwise it returns the parameter text
     * followed by the scope text.
     */
    private static String getCleanRptsMsg(IIntegrateContext ctx) {
        String  cleanedRptParams= (String)ctx.getCustomParam("cleanedRptParams");
        String cleanedRptScopes = (String)ctx.getCustomParam("cleanedRptScopes");
        if(StringUtils.isEmpty(cleanedRptParams)){
            return "";
        }

        return cleanedRptParams + cleanedRptScopes;
    }

    /**
     * Returns the text stored under key + "timeUser", or an empty string when the map or the entry
     * is missing.
     */
    private static String getInterfaceMsg(String serviceSchemeKey, IIntegrateContext ctx) {
        Map<String,String> servicefailMsg = (Map<String,String>)ctx.getCustomParam("servicefailMsg");
        if(servicefailMsg == null){
            return "";
        }
        String timeUserKey = serviceSchemeKey+"timeUser";
        return servicefailMsg.get(timeUserKey) == null ? "" : servicefailMsg.get(timeUserKey);
    }

    /**
     * Splits milliseconds into hours, minutes, seconds and milliseconds, appending only the
     * nonzero units; hours are not wrapped. Example: 3,723,456 ms gives 456 ms, then 3723 s → 3 s,
     * 62 min → 2 min, and 1 h, in the localized unit names. Zero or a negative value leaves every
     * unit non-positive, so the zero-seconds text is returned; a null argument fails on unboxing.
     */
    public static StringBuilder calculate(Long spend) {
        long mi = spend%1000;
        long se = spend/1000%60;
        long min = spend/1000/60%60;
        long hour = spend/1000/60/60;
        StringBuilder sb = new StringBuilder();
        if(hour>0){
            sb.append(hour).append(ResManager.loadKDString("小时", "IntegrationNewServiceHelper_10", "fi-bcm-business", new Object[0]));
        }
        if(min>0){
            sb.append(min).append(ResManager.loadKDString("分钟", "IntegrationNewServiceHelper_11", "fi-bcm-business", new Object[0]));
        }
        if(se>0){
            sb.append(se).append(ResManager.loadKDString("秒", "IntegrationNewServiceHelper_12", "fi-bcm-business", new Object[0]));
        }
        if(mi>0){
            sb.append(mi).append(ResManager.loadKDString("毫秒", "IntegrationNewServiceHelper_13", "fi-bcm-business", new Object[0]));
        }
        if(StringUtils.isEmpty(sb.toString())){
            sb.append(ResManager.loadKDString("0秒", "IntegrationNewServiceHelper_14", "fi-bcm-business", new Object[0]));
        }
        return sb;
    }

    /**
     * Debug-mode counterpart of addSuccessLog. It decrements the key's counter, and only the
     * service that brings the counter to zero saves a row holding the accumulated "msg" text and
     * marks the execution record successful. It returns that row, or null for the other services;
     * mutexLog takes the method as a Consumer, so the return value is dropped.
     */
    private static DynamicObject addDebugLog(IIntegrateContext ctx){

        Map<String,Integer> servicenums = (Map<String,Integer>)ctx.getCustomParam("servicenum");
        // The key must already be in the map, since the value is unboxed.
        int servicenum = servicenums.get(ctx.getOrg().p2+ctx.getSchema().p2 + ctx.getCurrency().p2);

        String s = ctx.getOrg().p2+ctx.getSchema().p2 + ctx.getCurrency().p2;
        servicenum--;
        servicenums.put(s,servicenum);

        DynamicObject dyObj=null;
        if(servicenum==0){
            DynamicObject schemeLog = (DynamicObject)ctx.getCustomParam("log");
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            dyObj = new DynamicObject(logObj.getDynamicObjectType());
            dyObj.set("id",GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", ctx.getModel().p1);
            dyObj.set("fy", ctx.getFy().p1);
            dyObj.set("period",ctx.getPeriod().p1);
            Pair<Long,String> currency = (Pair<Long,String>)ctx.getCustomParam("currency");
            dyObj.set("currency", currency.p1);
            dyObj.set("org", ctx.getOrg().p1);
            dyObj.set("scheme", ctx.getSchema().p1);
            dyObj.set("dimmembers", "");
            dyObj.set("datafrom", null);
            dyObj.set("batch",ctx.getCustomParam("batchname"));
            dyObj.set("error", String.format("Debug Info:\n%s", ctx.getCustomParam("msg")));
            dyObj.set("result",ResManager.loadKDString("空",
                    "IntegrationNewServiceHelper_0", "fi-bcm-business", new Object[0]));
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collecttime",getCurrentDate());
            dyObj.set("executerec",schemeLog.getLong("id"));

            schemeLog.set("collectstatus",CollectStatusEnum.SUCCESS.getValue());
            // Here the end time is stored as a Date rather than as epoch milliseconds.
            schemeLog.set(ENDTIME, getCurrentDate());
            SaveServiceHelper.save(new DynamicObject[]{dyObj});
            SaveServiceHelper.save(new DynamicObject[]{schemeLog});
        }

        return dyObj;
    }

    /**
     * Runs the consumer while holding a distributed lock named by the org, scheme and currency p2,
     * waiting up to 10000 ms. If the lock is not obtained, an IllegalArgumentException is thrown
     * and the consumer does not run. The try-with-resources also releases the lock when the
     * consumer throws, and that exception passes on to the caller.
     */
    private static void mutexLog(Consumer<IIntegrateContext> consumer, IIntegrateContext ctx){
        try (DLock lock = DLock.create("fi.bcm." + "IntegrationNewServiceHelper." + ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2 + "log")) {
            if (lock.tryLock(10000)) {
                consumer.accept(ctx);
            } else {
                throw new IllegalArgumentException(ResManager.loadKDString("获取锁失败", "IntegrationNewServiceHelper_2",
                        "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * Public, so services can also report failures directly. With one expected service the error
     * row is written at once. With several, each failure that is not the last stores its message,
     * adds its insert count to the key's total and returns. The last failure writes a single row
     * with the summed count.
     */
    public static void writeErrorLog(IIntegrateContext context, String errorMsg){

        Integer servicenumtotal = (Integer)context.getCustomParam("servicetotalnum");
        // A missing total counts as one, which makes this failure the only one, so the row is
        // written at once.
        servicenumtotal = servicenumtotal == null ? 1:servicenumtotal;
        int count = context.getCustomParam("InsertOlapCount")==null?0:(int)context.getCustomParam("InsertOlapCount");

        // Must run before the row is written, because getFailStatus reads the flag that markFail
        // sets.
        markFail(context);
        String serviceSchemeKey = context.getOrg().p2+context.getSchema().p2+context.getCurrency().p2;
        addTraceId(serviceSchemeKey, context);

        if(servicenumtotal>1){
            Map<String,Integer> servicefailnum = (Map<String,Integer>)context.getCustomParam("servicefailnum");
            String serviceSchemeKeyFail = serviceSchemeKey+"fail";
            Integer num = servicefailnum.get(serviceSchemeKeyFail);

            Map<String, Integer> insertCount =(Map<String, Integer>) context.getCustomParam("insertCount");
            Integer totalCount = insertCount.getOrDefault(serviceSchemeKey,0);

            // Example with a total of 3: fail counts 0 and 1 give differences of 3 and 2, both
            // above 1, so those failures only stash their message; at count 2 the difference is 1,
            // and this failure writes the row.
            if(servicenumtotal-num>1){
                num+=1;
                servicefailnum.put(serviceSchemeKeyFail,num);

                insertCount.put(serviceSchemeKey,totalCount+count);

                Map<String,String> servicefailMsg = (Map<String,String>)context.getCustomParam("servicefailMsg");
                String serviceSchemeKeyFailMsg = serviceSchemeKeyFail+"Msg";
                // Each stashed message replaces the previous one for the key.
                servicefailMsg.put(serviceSchemeKeyFailMsg, errorMsg);
                return;
            }
            // The last failure's count is its own plus everything already accumulated.
            count = totalCount+count;
        }

        // Copied into an effectively final local so the lambda can read it.
        Integer countFinal = count;
        mutexLog((ctx)->{
            Map<String,Integer> servicenums = (Map<String,Integer>)ctx.getCustomParam("servicenum");
            String serviceSchemeKeyIn = ctx.getOrg().p2+ctx.getSchema().p2 + ctx.getCurrency().p2;
            int servicenum = servicenums.get(serviceSchemeKeyIn);

            //the error log only one
            if(servicenum == ctrlErrorLogOnlyOne) {
                return;
            }else{
                // Replaces the countdown with the sentinel before writing, so a second failure
                // that reaches this point returns above.
                servicenums.put(serviceSchemeKeyIn, ctrlErrorLogOnlyOne);
            }
            // COMPLETE when markFail recorded that data was already copied, otherwise FAIL; this
            // value goes on both the row and the execution record.
            int failStatus = getFailStatus(ctx);
            DynamicObject schemeLog = (DynamicObject)ctx.getCustomParam("log");
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
            Long id = GlobalIdUtil.genGlobalLongId();
            dyObj.set("id", id);
            dyObj.set("model", ctx.getModel().p1);
            dyObj.set("fy", ctx.getFy().p1);
            dyObj.set("period",ctx.getPeriod().p1);
            Pair<Long,String> currency = (Pair<Long,String>)ctx.getCustomParam("currency");
            dyObj.set("currency", currency.p1);
            dyObj.set("org", ctx.getOrg().p1);
            dyObj.set("scheme", ctx.getSchema().p1);
            dyObj.set("batch",ctx.getCustomParam("batchname"));

            dyObj.set("dimmembers", " ");
            dyObj.set("datafrom", " ");
            String errorMsgTotal = String.format(ResManager.loadKDString("集成条数：%s;", "IntegrationNewServiceHelper_15",
                    "fi-bcm-business", new Object[0]), countFinal + ";");
            String traceMsg = getTraceIdMsg(serviceSchemeKeyIn, ctx);
            String interfaceMsg = getInterfaceMsg(serviceSchemeKey, ctx);
            dyObj.set("error", errorMsgTotal + traceMsg + interfaceMsg + errorMsg);
            dyObj.set("result", ResManager.loadKDString("空",
                    "IntegrationNewServiceHelper_0", "fi-bcm-business", new Object[0]));
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collecttime",TimeServiceHelper.now());
            dyObj.set("executerec",schemeLog.getLong("id"));

            dyObj.set("collectorstate",failStatus);
            dyObj.set("importmode", ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1));
            logObj.set("clearconfig", setImportmode(ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), ctx.getModel().p1, ctx.getSchema().p1, -1));
            dyObj.set("clearconfig", setImportmode(ISImportModeUtil.getImportModeByScheme(ctx.getSchema().p1), ctx.getModel().p1, ctx.getSchema().p1, -1));
            dyObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
            Boolean isEntryIntergate = (Boolean)ctx.getCustomParam("isEntryIntergate");
            if(isEntryIntergate!=null && isEntryIntergate){
                dyObj.set("step", "B");
            }else{
                dyObj.set("step", "A");
            }
            // schemelog update
            schemeLog.set("collectstatus",failStatus);
            ctx.putCustomParam("endtime", System.currentTimeMillis());
            schemeLog.set("endtime", ctx.getCustomParam("endtime"));
            //计算耗时
            Long spend = (long)ctx.getCustomParam("endtime") - schemeLog.getDate("modifydate").getTime();
            StringBuilder sb = calculate(spend);
            dyObj.set("spend", sb.toString());

            // 不更新最后修改日期
            OperateOption op = OperateOption.create();
            op.setVariableValue("updateModifyDate", "false");

            SaveServiceHelper.save(new DynamicObject[]{dyObj});
            // The row is saved before the record, and the schedule log and notice are updated only
            // after both saves.
            SaveServiceHelper.save(new DynamicObject[]{schemeLog}, op);

            // The schedule log gets FAIL, while the notice gets failStatus, which may be COMPLETE.
            updateScheduleLog(ctx, CollectStatusEnum.FAIL.getValue());
            updateNoticeLog(ctx, failStatus+"", id);
        }, context);


    }

    /**
     * Formats the key's stored trace ids together with this server's local IP. An absent map
     * yields an empty string; an absent trace list yields empty brackets.
     */
    private static String getTraceIdMsg(String serviceSchemeKey, IIntegrateContext ctx) {
        Map<String,String> servicefailMsg = (Map<String,String>)ctx.getCustomParam("servicefailMsg");
        if(servicefailMsg == null){
            return "";
        }
        String traceIdMsg = servicefailMsg.get(serviceSchemeKey+"traceId") == null ? "" : servicefailMsg.get(serviceSchemeKey+"traceId");
        return String.format(
            ResManager.loadKDString("TraceId是[%1$s]，执行IP是[%2$s];", "IntegrationNewServiceHelper_17",
                "fi-bcm-business", new Object[0]), traceIdMsg, NetAddressUtils.getLocalIpAddress());
    }

    /**
     * Returns COMPLETE when markFail stored 1 under key + "complete", and FAIL otherwise,
     * including when nothing was stored. The "servicefailnum" map must exist here.
     */
    private static int getFailStatus(IIntegrateContext context) {
        Map<String,Integer> servicefailnum = (Map<String,Integer>)context.getCustomParam("servicefailnum");
        String serviceSchemeKey = context.getOrg().p2+context.getSchema().p2+context.getCurrency().p2;
        String serviceSchemeKeyComplete = serviceSchemeKey+"complete";
        Integer num = servicefailnum.get(serviceSchemeKeyComplete);
        if(num!=null && num == 1) {
            // 已复制数据  完成并失败
            return CollectStatusEnum.COMPLETE.getValue();
        }
        return CollectStatusEnum.FAIL.getValue();
    }

    /**
     * Sets the key's "complete" entry to 1 when the context's "complete" param holds the string
     * "complete"; without a "servicefailnum" map nothing is recorded.
     */
    private static void markFail(IIntegrateContext context) {

        Map<String,Integer> servicefailnum = (Map<String,Integer>)context.getCustomParam("servicefailnum");
        String serviceSchemeKey = context.getOrg().p2+context.getSchema().p2+context.getCurrency().p2;
        String serviceSchemeKeyComplete = serviceSchemeKey+"complete";
        if(servicefailnum == null){
            return;
        }
        String failStatus = (String)context.getCustomParam("complete");
        if("complete".equals(failStatus)){
            servicefailnum.put(serviceSchemeKeyComplete,1);
        }
    }

    /**
     * Done under the same lock as the logging, so two services of the key never update the
     * execution record at once.
     */
    private static void executeBefore(IIntegrateContext context){
        mutexLog((ctx) -> {
            updateExeRec(ctx);
        }, context);

    }

    /**
     * Acts only when the record is READY, ISCPROCESS or LINEUP. Any other status, such as RUNNING
     * set by an earlier service, is left untouched, so modifydate keeps the first start time.
     * Otherwise it sets RUNNING, the current user and the local IP, clears the end time, and sets
     * paramjson to a blank.
     */
    private static void updateExeRec(IIntegrateContext ctx){
        DynamicObject existCol = (DynamicObject)ctx.getCustomParam("log");
        if(existCol!=null){
            int status = existCol.getInt("collectstatus");
            if (CollectStatusEnum.READY.getValue() == status || CollectStatusEnum.ISCPROCESS.getValue() == status || CollectStatusEnum.LINEUP.getValue() == status){
                existCol.set("modifier", RequestContext.get().getUserId());
                existCol.set("collectstatus", CollectStatusEnum.RUNNING.getValue()); // 采集中
                // update ip
                existCol.set("exeip", NetAddressUtils.getLocalIpAddress());
                // An ISCPROCESS record keeps its earlier modifydate as the start time; for the
                // other two statuses the start time is reset to now.
                if (CollectStatusEnum.ISCPROCESS.getValue() != status){
                    existCol.set("modifydate", getCurrentDate());
                }
                existCol.set(ENDTIME, null);
                existCol.set("paramjson", " ");
                SaveServiceHelper.save(new DynamicObject[]{existCol});
            }
        }
    }

    /**
     * Converts the local date-time through the system zone, which gives the current instant as a
     * Date.
     */
    private static Date getCurrentDate() {
        return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Describes a scheme's import mode. A null value or the merge code gives the merge name. The
     * replace code with lacking target members gives the replace name, "：", then the first
     * dimension with its members, followed by the clear-config text. Any other case gives an empty
     * string. A subLength of -1 disables truncation. Example: dimension "Entity" with members A
     * and B gives "Entity|A;B;", which becomes "Entit..." with subLength 5.
     */
    public static String setImportmode(Object formatValue, long modelId, Long schemeId, int subLength) {
        if (!Objects.isNull(formatValue) && !ISImpModeEnum.MERGEIMPORT.getCode().equals(formatValue)){
            if(ISImpModeEnum.REPLACEIMPORT.getCode().equals(formatValue)){
                Map<Pair<String, String>, Set<Pair<String, String>>> tarLackDimMember = ISImportModeUtil.getTarLackDimMember(schemeId);
                if(tarLackDimMember!=null) {
                    // Only the first map entry is used, and a non-null map must have at least one
                    // entry.
                    Map.Entry<Pair<String, String>, Set<Pair<String, String>>> next = tarLackDimMember.entrySet().iterator().next();
                    // Member order follows the set's iteration order.
                    String members = next.getValue().stream().map(p -> p.p2).collect(Collectors.joining(";"));
                    String showName = next.getKey().p2+"|"+members+";";
                    if (subLength > -1 && showName.length() > subLength)
                        showName = showName.substring(0, subLength) + "...";
                    showName = addClearConfig(showName, schemeId, modelId, subLength);
                    return ISImpModeEnum.REPLACEIMPORT.getName()+"："+showName;
                }
            }
            return "";
        }else {
            return ISImpModeEnum.MERGEIMPORT.getName();
        }
    }

    /**
     * Loads the scheme's clear-data configs and, grouped by dimension type, appends "dimension
     * name|member name" plus a scope suffix for each config; with no configs, showName is returned
     * unchanged. When subLength is set, it stops at the first config that pushes the total past
     * the limit and cuts the appended part. Example: a showName of 8 chars, subLength 20 and
     * appended text reaching 15 chars give 8 + 15 > 20, so 11 chars (20 − 8 − 1) are kept, plus
     * "...".
     */
    private static String addClearConfig(String showName, long id, long modelId, int subLength){
        QFilter qf = new QFilter("isscheme", "=", id);
        DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_iscleardataconfig","dimmemberid,dimtype,membernumber,scope",new QFilter[]{qf});
        if (configs == null || configs.length == 0){
            return showName;
        }
        int showNameLength = showName.length();
        String dimtype = null;
        Integer scope = null;
        Long membId = null;
        DynamicObject dimObj = null;
        // Caches the dimension object per type, for this call only.
        Map<String, DynamicObject> dimObjMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        Map<String, List<DynamicObject>> configMap = getConfigMap(configs);
        boolean isEnoughLength = false;
        for (Map.Entry<String, List<DynamicObject>> map : configMap.entrySet()) {
            if (isEnoughLength){
                break;
            }

            for (DynamicObject dynamicObject : map.getValue()) {
                dimtype = dynamicObject.getString("dimtype");
                membId = dynamicObject.getLong("dimmemberid");
                scope = dynamicObject.getInt("scope");

                dimObj = getDimObj(dimtype, dimObjMap, modelId);
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, dimObj.getString("memberform"), membId);
                String memberName = getMemberName(member, membId, dimObj);
                sb.append(dimObj.getString("name")).append("|").append(memberName).append(getScopeDesc(scope));
                if (subLength > -1 && showNameLength + sb.length() > subLength){
                    isEnoughLength = true;
                    break;
                }
            }
        }
        // Math.max prevents a negative length when showName alone already exceeds subLength; in
        // that case only "..." is appended.
        return showName + (isEnoughLength ? sb.substring(0, Math.max(0, subLength - showNameLength - 1)) + "..." : sb.toString());
    }

    /**
     * A cached member whose id is null or -1 counts as not found. Its name is then fetched through
     * IntegrateDispatcher2.getMember for that single id, and a name that is still not found comes
     * back as null.
     */
    private static String getMemberName(IDNumberTreeNode member, Long membId, DynamicObject dimObj) {
        String memberName = "";
        if (member.getId() != null && member.getId() != -1L) {
            memberName = member.getName();
        } else {
            List<Long> membIds = new ArrayList<>();
            membIds.add(membId);
            Pair<Integer, Map<Object, DynamicObject>> memberMap = IntegrateDispatcher2.getMember(dimObj, membIds);
            memberName = getMemberName(memberMap.p2);
        }
        return memberName;
    }

    /**
     * Loads a dimension through IntegrationUtil at most once per type, then reuses it from the
     * map.
     */
    private static DynamicObject getDimObj(String dimtype, Map<String, DynamicObject> dimObjMap, long modelId) {
        DynamicObject dimObj = null;
        if (dimObjMap.get(dimtype) == null) {
            dimObj = IntegrationUtil.getDimPair(modelId, dimtype);
            dimObjMap.put(dimtype, dimObj);
        } else {
            dimObj = dimObjMap.get(dimtype);
        }
        return dimObj;
    }

    /**
     * Groups the configs by dimension type. The group order follows the HashMap, while configs
     * inside a group keep their load order.
     */
    private static Map<String, List<DynamicObject>> getConfigMap(DynamicObject[] configs){
        Map<String, List<DynamicObject>> configMap = new HashMap<>();
        List<DynamicObject> configList = null;
        for (DynamicObject dynamicObject : configs) {
            configList = configMap.computeIfAbsent(dynamicObject.getString("dimtype"), k -> new ArrayList<>());
            configList.add(dynamicObject);
        }
        return configMap;
    }

    /**
     * A scope equal to VALUE_10 adds only the separator; any other scope adds the range name and
     * then the separator. scope must not be null.
     */
    private static String getScopeDesc(Integer scope){
        // 单个取数处理
        if (scope.intValue() == RangeEnum.VALUE_10.getValue()){
            return ";";
        }
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        return range.getName() + ";";
    }

    private static String getMemberName(Map<Object, DynamicObject> memberMap){
        String name = null;
        // Reads the entry under the Integer key 0, and returns null when there is none.
        if(memberMap.get(0)!=null){
            name = memberMap.get(0).getString("name");
        }
        return name;
    }
    
    /**
     * Does nothing without a schedule-log id; otherwise it loads that row and saves the new
     * status.
     */
    private static void updateScheduleLog(IIntegrateContext ctx, int status){
        Long scheduleLog = (Long)ctx.getCustomParam("scheduleLog");
        if(scheduleLog==null){
            return;
        }
        DynamicObject log = BusinessDataServiceHelper.loadSingle(scheduleLog, "bcm_schedule_statuslog");
        log.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{log});
        
    }

}
