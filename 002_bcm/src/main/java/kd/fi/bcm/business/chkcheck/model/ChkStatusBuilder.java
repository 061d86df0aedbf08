/*
 * Computes and stores check (chk) statuses in bcm_status for report templates and processes in one
 * model, org, scenario, year and period taken from an ICalContext. In the collecting mode,
 * collectStatus gathers a pass flag per template and process, and getStatusObj turns those flags
 * into unsaved status objects after deleting the matching old rows. In the sync mode, save or
 * syncStatus calls run, which takes a distributed lock and calls sync. sync rebuilds template
 * statuses from bcm_chkreport rows and enabled formula settings, sorting templates into failed,
 * passed and no-formula groups and adding one merge status per total process. saveTemplateStatus
 * then replaces the old rows in one transaction. Both modes share ctx, the ec/pc currency ids and
 * erptIds, which the constructors fill and getStatus reads.
 */
package kd.fi.bcm.business.chkcheck.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.CommonSqlMsgUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusGenEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class ChkStatusBuilder {

    //上下文
    private ICalContext ctx;
    //用来存储状态数据，key为模板id，value为表格，表格的行只用BP,列只用AT，有且仅有匹配时才能通过校验，没有AT时AT维度为：ATTotal
    private Map<Long,Table<String,String,Boolean>> status;
    //是否收集数据
    private boolean  needCollect;

    /**
     * Id of the currency member named by the context's ecCurrency property. getStatus uses it for
     * processes in erptIds when the context has no currency of its own.
     */
    private long ecId;

    /**
     * Id of the currency member named by the context's pcCurrency property. getStatus uses it for
     * every process outside erptIds when the context has no currency.
     */
    private long pcId;

    /**
     * Process member ids for the process numbers in ParamConstant.ERptProcess. getStatus uses it
     * to choose between the ec and the pc currency.
     */
    private Set<Long> erptIds = new HashSet<>(3);

    /**
     * Unpassed check reports for this org, period, year, model and scenario, loaded once by the
     * collecting constructor. collectStatus scans them so that an old failure the current run does
     * not recheck still marks the template as failed.
     */
    private List<DynamicObject> oldChkReports;

    private static final Log LOG = LogFactory.getLog(ChkStatusBuilder.class);



    /**
     * Sync-mode constructor. Only when syncStatus is true does it store ctx and resolve the
     * currency and ERpt process ids through MemberReader by model number. status stays null and
     * needCollect stays false, so collectStatus returns at once for an object built here.
     */
    public ChkStatusBuilder(ICalContext ctx,boolean syncStatus) {
        if(syncStatus){
            this.ctx = ctx;
            String modelNum = MemberReader.findModelNumberById(ctx.getModelId());
            IDNumberTreeNode ecCur = MemberReader.findCurrencyMemberByNum(modelNum, (String)ctx.getProperty("ecCurrency"));
            ecId = ecCur.getId();
            IDNumberTreeNode pcCur = MemberReader.findCurrencyMemberByNum(modelNum, (String)ctx.getProperty("pcCurrency"));
            pcId = pcCur.getId();
            // Each number in ERptProcess must resolve to a process member here; the id comes
            // straight from findProcessMemberByNum with no check.
            ParamConstant.ERptProcess.forEach(process-> erptIds.add(MemberReader.findProcessMemberByNum(modelNum,process).getId()));
        }
    }

    /**
     * Collecting constructor: it turns on needCollect, creates the empty status map and preloads
     * oldChkReports. Build it before the first collectStatus call and call getStatusObj after the
     * last one.
     */
    public ChkStatusBuilder(ICalContext ctx) {
        this.ctx = ctx;
        this.status = new HashMap<>();
        this.needCollect = true;
        IDNumberTreeNode ecCur = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(ctx.getModelId()), (String)ctx.getProperty("ecCurrency"));
        ecId = ecCur.getId();
        IDNumberTreeNode pcCur = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(ctx.getModelId()), (String)ctx.getProperty("pcCurrency"));
        pcId = pcCur.getId();
        // Unlike the sync constructor, ERpt ids come from the context's number-to-id map, and
        // numbers missing from that map are silently left out of erptIds.
        Map<String, Long> bpNumber2Id = ctx.getBpNumber2Id();
        ParamConstant.ERptProcess.forEach(d->{
            if(bpNumber2Id.containsKey(d))
                erptIds.add(bpNumber2Id.get(d));
        });
        // The result type is compared as the string form of the UNPASS index, so only failed
        // reports are kept.
        oldChkReports = QueryServiceHelper.query("bcm_chkreport","chkformula.id,chkformula.multitemplate.fbasedataid.id,chkformula.status,process.number",
                new QFilter[]{new QFilter("org","=",ctx.getOrgId())
                        ,new QFilter("period","=",ctx.getPeriodId())
                        ,new QFilter("year","=",ctx.getYearId())
                        ,new QFilter("model","=",ctx.getModelId())
                        ,new QFilter("scenario","=",ctx.getScenarioId())
                        ,new QFilter("chkresulttype","=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))
                        });
    }

    public boolean isNeedCollect() {
        return needCollect;
    }

    /**
     * 收集状态，根据公式结果更新模板的{BP,AT}状态
     * @param chkFormulaId 公式id
     * @param bp 流程编码
     * @param pass 待收集的状态是否通过，采取短路机制，若已设置为false，则不更新其他状态。在未设置为false的情况下，可以设置为true
     */
    public void collectStatus(long chkFormulaId, String bp, boolean pass){
        // Objects built by the sync constructor with needCollect false never record anything.
        if(!isNeedCollect()) {
            return;
        }
        // Only ERpt and Rpt process numbers are tracked; flags for any other process are dropped.
        if(!ParamConstant.ERptProcess.contains(bp) && !ParamConstant.RptProcess.contains(bp))
            return;
        // Every flag goes into the single column ATTotal, so each template table holds one cell
        // per process.
        String at = "ATTotal";
        DynamicObject chkFormulaDy = BusinessDataServiceHelper.loadSingleFromCache(chkFormulaId,"bcm_chkformulasetting");
        // A formula id that cannot be loaded is ignored rather than treated as a failure.
        if(chkFormulaDy == null) {
            return;
        }
        // Map of formula id to process numbers from the report_process property. Its keys are the
        // formulas being checked in this run, which decides whether an old failure still counts.
        Map<Long,List<String>> formulaId2Process = (Map<Long, List<String>>) ctx.getProperty("report_process");
        DynamicObjectCollection multiTemplateCollection = chkFormulaDy.getDynamicObjectCollection("multitemplate");
        // A formula can belong to several templates, and each of them receives the same flag for
        // this process.
        for (DynamicObject multitemplate : multiTemplateCollection) {
            long tmpId = multitemplate.getLong("fbasedataid.id");
            if(!status.containsKey(tmpId)) {
                Table<String, String, Boolean> table = HashBasedTable.create();
                status.put(tmpId, table);
            }
            //短路机制
            if(status.get(tmpId).get(bp, at) == null || (boolean) status.get(tmpId).get(bp, at)){
                try {
                    // Write the new flag first, then let a stale failure override it below.
                    status.get(tmpId).put(bp, at, pass);
                    //若历史的子部分公式失败了，则状态也应该为失败。（公式+process只存在一个，若存在同一公式被校验时部分子部分成功了，视为失败）
                    for (DynamicObject report : oldChkReports) {
                        // An old unpassed report forces false only when it is for the same
                        // template and process, its formula is enabled, and that formula is not
                        // among the ones rechecked now. A formula that is being rechecked gets its
                        // new result instead.
                        if(report.getLong("chkformula.multitemplate.fbasedataid.id") == tmpId
                            && !formulaId2Process.containsKey(report.getLong("chkformula.id"))
                            && bp.equals(report.getString("process.number"))
                            && CHKFormulaStatusEnum.enable.getIndex().equals(report.getString("chkformula.status"))){
                            status.get(tmpId).put(bp, at, false);
                            break;
                        }
                    }
                }catch (Exception e){
                    // A failure while checking one template is logged with the formula number, and
                    // the loop moves on to the next template.
                    LOG.error(String.format("collectStatus error!formula:[%s]",chkFormulaDy.get("number")),e);
                }
            }
        }
    }

    /**
     * Returns the built status objects unsaved. The old matching bcm_status rows have already been
     * deleted by the time this returns, so the caller must save the list.
     */
    public List<DynamicObject> getStatusObj(){
        return getCollectStatusAndDeleteOld();
    }

    /**
     * Turns the collected flags into new status objects and deletes the old rows they replace. Old
     * rows are looked up by template, process and audit trail within the context and the
     * consolidation scheme.
     */
    private List<DynamicObject> getCollectStatusAndDeleteOld() {
        boolean existAuditTrail = MemberReader.isExistAuditTrailDimension(ctx.getCubeNumber());
        QFilter qf = QFilter.of("model=? and org=? and scenario=? and year=? and period=?",ctx.getModelId(),ctx.getOrgId(),ctx.getScenarioId(),ctx.getYearId(),ctx.getPeriodId());
        Set<Long> processIds = new HashSet<>(10);
        Map<Long, List<String>> formulaId2Process = (Map<Long, List<String>>) ctx.getProperty("report_process");
        Map<String, Long> bp_Number2Id = ctx.getBpNumber2Id();
        // With a process list in the context, the processIds property supplies the process ids.
        // Otherwise the ids are derived from the process numbers of the checked formulas.
        if(isNeedBatchDealProcess()) {
            processIds.addAll((Collection<? extends Long>) ctx.getProperty("processIds"));
        }else{
            formulaId2Process.forEach((key,value)->value.forEach(v -> {
                if(bp_Number2Id.containsKey(v))
                    processIds.add(bp_Number2Id.get(v));
            }));
        }
        // Fallback when neither source gave ids: use the processIds property if present, plus
        // every context process number found in the number-to-id map.
        if(processIds.isEmpty()){
            if(ctx.getProperty("processIds") != null) {
                processIds.addAll((Collection<? extends Long>) ctx.getProperty("processIds"));
            }
            ctx.getProcessList().forEach(p->{
                if(bp_Number2Id.containsKey(p))
                    processIds.add(bp_Number2Id.get(p));
            });
        }
        qf.and(new QFilter("process","in",processIds));
        // Rows stored under scheme 0 are matched together with rows of the current scheme, so both
        // kinds get replaced.
        qf.and(new QFilter("cslscheme","in", Arrays.asList((Long)ctx.getProperty("cslSchemeId"),0L)));
        DynamicObjectCollection old = QueryServiceHelper.query("bcm_status", "id,tmp.id,process.id,audittrail.id,checkedstatus,modifier,modifytime,process.storagetype", new QFilter[]{qf});
        //<tmpId+processId+atId,statusId>
        HashMultimap<String, Long> oldMap = HashMultimap.create();
        for (DynamicObject obj : old) {
            // The key joins the three ids with no separator. Example: template 12, process 345 and
            // audit trail 0 give "123450". This is the same shape that generateKey and the
            // empty-status branch build.
            String key = obj.getString("tmp.id") + obj.getString("process.id") + obj.getString("audittrail.id");
            oldMap.put(key,obj.getLong("id"));
        }
        //待更新的数据列表
        List<DynamicObject> list = new ArrayList<>();
        // Resolves process and audit trail members by number, because the status tables are keyed
        // by number but the rows need ids.
        MemberMsgCache members = new MemberMsgCache(ctx.getModelId());
        members.setCustomKey("number");
        members.setSelectfiled(DimTypesEnum.PROCESS.getNumber(),"id,number");
        members.setSelectfiled(DimTypesEnum.AUDITTRIAL.getNumber(),"id,number");
        Set<String> bps = new HashSet<>();
        Set<String> ats = new HashSet<>();
        for (Table<String, String, Boolean> ta : status.values()) {
            bps.addAll(ta.rowKeySet());
            // Empty audit trail names are dropped, so they never reach the member filter.
            ats.addAll(ta.columnKeySet().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet()));
        }
        //过滤共享节点,因为共享节点本身不生成记录
        members.addCustomFilter(DimTypesEnum.PROCESS.getNumber(),new QFilter("number","in",bps).and("storagetype","!=", StorageTypeEnum.SHARE.index));
        if(existAuditTrail) {
            members.addCustomFilter(DimTypesEnum.AUDITTRIAL.getNumber(), new QFilter("number", "in", ats));
        }
        Set<Long> deleteSet = new HashSet<>();
        for (Map.Entry<Long, Table<String, String, Boolean>> ts : status.entrySet()) {
            // One status object per template and process. The audit trail column only drives the
            // loop, since getStatus always writes audit trail 0.
            for (String bp : ts.getValue().rowKeySet()) {
                for (String at : ts.getValue().row(bp).keySet()) {
                    // The cast assumes the process number resolved through the member cache. bp
                    // values come from collectStatus, which only accepts ERpt and Rpt numbers.
                    long bpid = (long) members.getMsg(DimTypesEnum.PROCESS.getNumber(),bp,"id");
                    DynamicObject obj = getStatus(ts.getKey(), bpid, ts.getValue().get(bp, at));
                    list.add(obj);
                    // 批量处理流程时，删除所有涉及流程的旧状态记录
                    if(isNeedBatchDealProcess() && processIds.contains(bpid)) {
                        processIds.forEach(id -> {
                            String key = generateKey(obj, id);
                            if (oldMap.get(key) != null)
                                deleteSet.addAll(oldMap.get(key));
                        });
                    }else {
                        // Outside batch mode, only the old rows for this template under the
                        // status's own process are replaced.
                        String key = generateKey(obj,obj.getLong("process"));
                        if (oldMap.get(key) != null)
                            deleteSet.addAll(oldMap.get(key));
                    }
                }
            }
        }
        //当没有模板公式时，会导致status为空
        if(status.isEmpty()) {
            // With no collected flags, every template in the tmpIds property that already has a
            // row under a queried process is rewritten as passed. Example: template 7 and process
            // 21 look up the key "7210".
            Set<Long> tmpIds = (Set<Long>) ctx.getProperty("tmpIds");
            if(tmpIds != null){
                tmpIds.forEach(tmpId-> processIds.forEach(p->{
                    String key = String.valueOf(tmpId) + p + "0";
                    if(oldMap.get(key) != null) {
                        DynamicObject obj = getStatus(tmpId, p, true);
                        list.add(obj);
                        deleteSet.addAll(oldMap.get(key));
                    }
                }));
            }
        }

        // The delete happens here, before the caller has saved the returned objects.
        DeleteServiceHelper.delete("bcm_status",new QFilter[]{new QFilter("id","in",deleteSet)});
        return list;
    }

    /**
     * Rebuilds the oldMap key shape from the new object's tmp and audittrail values and the given
     * process id. Passing a different process id is how batch mode reaches the rows of sibling
     * processes.
     */
    private String generateKey(DynamicObject status,long bpId){
        return status.getString("tmp") + bpId + status.getString("audittrail");
    }

    /**
     * True when the context carries a non-empty process list. This decides both how processIds is
     * filled and how widely old rows are deleted.
     */
    private boolean isNeedBatchDealProcess() {
        return !CollectionUtils.isEmpty(ctx.getProcessList());
    }

    /**
     * 构建状态对象；ctx未指定币别时按流程取ec或pc币别
     */
    private DynamicObject getStatus(long tmpId, long bpid, boolean pass) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_status");
        obj.set("model",ctx.getModelId());
        obj.set("tmp",tmpId);
        obj.set("org",ctx.getOrgId());
        obj.set("scenario",ctx.getScenarioId());
        obj.set("year",ctx.getYearId());
        obj.set("period",ctx.getPeriodId());
        long ccyId;
        if(ctx.getCurrencyId() == null){
            ccyId = erptIds.contains(bpid) ? ecId : pcId;
        }else{
            ccyId = ctx.getCurrencyId();
        }
        obj.set("currency",ccyId);
        obj.set("process",bpid);
        // Marks the row as newly generated.
        obj.set("isnewgenerate",ChkStatusGenEnum.NEW.getGenerateType());
        //校验时的合并方案
        obj.set("cslscheme",ctx.getProperty("cslSchemeId"));
        if(pass){
            //通过
            obj.set("checkedstatus",ChkStatusEnum.PASS.getStatus());
            obj.set("chkresult",ChkStatusEnum.PASS.getStatus());
        }else{
            //不通过
            obj.set("checkedstatus",ChkStatusEnum.UNPASS.getStatus());
            obj.set("chkresult",ChkStatusEnum.UNPASS.getStatus());
        }
        // When the noFormula property is true, only chkresult changes to NOFORMULA; checkedstatus
        // keeps its pass or fail value.
        if(ctx.getProperty("noFormula") != null && (boolean) ctx.getProperty("noFormula")){
            obj.set("chkresult",ChkStatusEnum.NOFORMULA.getStatus());
        }
        obj.set("audittrail",0);
        CommonSqlMsgUtil.modifi(obj);
        return obj;
    }

    /**
     * Discards the returned map; use syncStatus to read the template statuses.
     */
    public void save(boolean isSync){
        syncStatus(isSync);
    }

    public void save(){
        // Whether to update synchronously is read from the model parameter isChkStatusSyncUpdate.
        save(ConfigServiceHelper.getBoolParam(ctx.getModelId(), "isChkStatusSyncUpdate"));
    }


    /**
     * 更新栅栏状态，异步时直接返回空结果
     *
     * @param isSync 是否同步更新栅栏状态
     */
    public Map<String,Pair<Integer,Integer>> syncStatus(boolean isSync){
        // A synchronous run returns the template status map produced by run. The other branch
        // hands run to ThreadPoolService.runInSyncThread and returns an empty map, so that caller
        // never sees the computed statuses.
        if(isSync){
            return run();
        }else{
            ThreadPoolService.runInSyncThread(this::run);
            return new HashMap<>();
        }
    }

    /**
     * 筛选模板分发
    */
    private Map<String,Pair<Integer,Integer>> sync() {
        // The chksourcetype property is compared by reference with the MERGE constant.
        boolean isMerge = ctx.getProperty("chksourcetype") == ChkSourceEnum.MERGE;
        boolean isOnlySaveFailChk = ConfigServiceHelper.getGlobalBoolParam("isOnlySaveFailChk");
        // A merge run uses the context's own process list unless that list has exactly the
        // elements of MergeEcProcess. Every other case uses the fixed MergeProcess list.
        List<String> mergeProcess = isMerge && !CollectionUtils.isEqualCollection(ctx.getProcessList(), ParamConstant.MergeEcProcess) ? ctx.getProcessList() : ParamConstant.MergeProcess;
        Map<String,Long> bpNumber2Id = new HashMap<>(mergeProcess.size());
        List<Long> erptAndRptProcessIds = new ArrayList<>(ParamConstant.ERptProcess.size() + ParamConstant.RptProcess.size());
        List<Long> mergeStatusProcessIds = new ArrayList<>(ParamConstant.MERGE_STATUS_PROCESS.size());
        String modelNum = ctx.getCubeNumber();
        // Each chosen process must exist in the model, since getId is called on the lookup result
        // without a check. Each id is also sorted into the ERpt/Rpt list and the merge status
        // list.
        mergeProcess.forEach(p->{
            Long id = MemberReader.findProcessMemberByNum(modelNum, p).getId();
            bpNumber2Id.put(p,id);
            if(ParamConstant.ERptProcess.contains(p) || ParamConstant.RptProcess.contains(p)){
                erptAndRptProcessIds.add(id);
            }
            if(ParamConstant.MERGE_STATUS_PROCESS.contains(p)){
                mergeStatusProcessIds.add(id);
            }
        });
        //公共Filter
        QFilter commonFilter = new QFilter("scenario","=",ctx.getScenarioId()).and("year","=",ctx.getYearId()).and("period","=",ctx.getPeriodId())
                .and("org","in", Arrays.asList(ctx.getOrgId(), ChkCheckServiceHelper.getRealOrgId(ctx)));
        if(ctx.getCurrencyId() != null){
            commonFilter.and("currency","=",ctx.getCurrencyId());
        }else {
            // Without a context currency, rows in either the ec or the pc currency are covered.
            commonFilter.and("currency","in",Arrays.asList(ecId, pcId));
        }
        //只删除模板BP+ERPT
        QFilter tempStsDeleteFilter = new QFilter("process","in",bpNumber2Id.values()).and("tmp","!=",0L);
        QFilter templateFilter = new QFilter("process","in",erptAndRptProcessIds).and("tmp","!=",0L);
        // Only the ids are queried here; the full rows are loaded next so that tmp.id and
        // process.number can be read from them.
        DynamicObjectCollection chkStatus = QueryServiceHelper.query("bcm_status","id,process".toString(),new QFilter[]{commonFilter, templateFilter});
        List<Long> pkIds = chkStatus.stream().map(status -> status.getLong("id")).collect(Collectors.toList());
        //this template will be oldChkStatus
        DynamicObject[] templateOldChkStatus = BusinessDataServiceHelper.load(pkIds.toArray(),BusinessDataServiceHelper.newDynamicObject("bcm_status").getDynamicObjectType());
        //templateID 2 list ChkStatus record . Multi record can have multi process, but its only one template
        Map<Long,List<DynamicObject>> tmpId2ChkStatus = Arrays.stream(templateOldChkStatus).collect(Collectors.groupingBy(d -> d.getLong("tmp.id")));
        Set<Long> checkedTemplateId;
        // In a merge run, the templates to check are those distributed to the org, mapped by
        // number to their version 1 ids. Otherwise they are the templates that already have ERpt
        // or Rpt status rows.
        if(isMerge){
            Set<Long> disTemplateIds = TemplateDistributionOrgUtil.getDisTemplateByOrg(ctx.getModelId(), ctx.getOrgId());
            QFilter modelFilter = new QFilter("model", "=", ctx.getModelId());
            Set<String> disTemplateNums = QueryServiceHelper.query("bcm_templateentity", "number", new QFilter[]{modelFilter, new QFilter("id", "in", disTemplateIds)}).stream()
                    .map(d -> d.getString("number")).collect(Collectors.toSet());
            checkedTemplateId = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{modelFilter, new QFilter("number", "in", disTemplateNums),
                            new QFilter("versionnumber", "=", 1)})
                    .stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        }else{
            checkedTemplateId = new HashSet<>(templateOldChkStatus.length);
            for (DynamicObject d : templateOldChkStatus) {
                checkedTemplateId.add(d.getLong("tmp.id"));
            }
        }
        //只处理合并BP
        QFilter mergeProcessFilter = new QFilter("process","in",bpNumber2Id.values());
        DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport","chkformula.id,process.id,currency.id,chkresulttype",
                new QFilter[]{commonFilter, mergeProcessFilter});
        //filter ERPT CheckReport(Copy)
        List<DynamicObject> erptAndRptChkReports = chkReports.stream().filter(report -> erptAndRptProcessIds.contains(report.getLong("process.id")))
                .collect(Collectors.toList());
        // Maps each formula to the ERpt or Rpt processes it has reports for. These processes later
        // become the template's processes in collectTemplate2Status.
        Map<Long,Set<Long>> chkSetting2BPIds = new HashMap<>();
        erptAndRptChkReports.forEach(dy->{
            chkSetting2BPIds.computeIfAbsent(dy.getLong("chkformula.id"),k->new HashSet<>()).add(dy.getLong("process.id"));
        });
        Set<Long> templateIds = (Set<Long>) ctx.getProperty("tmpIds");
        Set<Long> orgCslSchemeIds = new HashSet<>();
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), ctx.getOrg());
        // A template with no consolidation scheme of its own is written for every scheme of the
        // org entity and of each of its shared nodes.
        orgCslSchemeIds.add(entityNode.getProperty("cslscheme.id"));
        entityNode.getShareNodes().forEach(node->{orgCslSchemeIds.add(node.getProperty("cslscheme.id"));});
        //template status
        Map<Long, TemplateStatusVO> noFormulaTemplate2Status = new HashMap<>();
        List<DynamicObject> unPassedTemplate = new ArrayList<>();
        List<DynamicObject> passedTemplate = new ArrayList<>();
        List<DynamicObject> noFormulaTemplateNew = new ArrayList<>();
        //AllChkSetting
        Set<Long> settingIds = new HashSet<>(chkSetting2BPIds.keySet());
        // When only failed checks are saved, passing formulas have no report rows. All enabled
        // formulas that pass ChkCheckServiceHelper.doFilter are therefore added, so passes can
        // still be inferred.
        if (isOnlySaveFailChk){
            List<Long> allSettingIds = ChkCheckServiceHelper.getAllFormulaIdsByCTX(ctx, CHKFormulaStatusEnum.enable.getIndex(), false);
            List<DynamicObject> allSetting = ChkCheckServiceHelper.doFilter(ctx, BusinessDataServiceHelper.load(allSettingIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType()));
            settingIds.addAll(allSetting.stream().map(f->f.getLong("id")).collect(Collectors.toSet()));
        }
        // Each row carries one template id and one scheme id, which collectTemplate2Status reads
        // per row. Settings without a template are excluded.
        DynamicObjectCollection queryAllSetting = QueryServiceHelper.query("bcm_chkformulasetting",
                "id,multitemplate.fbasedataid.id,mulcslscheme.fbasedataid.id",
        new QFBuilder("id", "in", settingIds)
                .and("status", "=", CHKFormulaStatusEnum.enable.getIndex())
                .and("multitemplate.fbasedataid.id", "!=", null)
                .toArray());
        // The full objects are loaded because the member range entries are not part of the query
        // above.
        List<DynamicObject> loadAllSetting = Arrays.asList(BusinessDataServiceHelper.load(settingIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting").getDynamicObjectType()));
        //成员范围中指定了BP的公式所属模板，不作为无公式模板处理
        Set<Long> isNotNoFormulaTemps = new HashSet<>(10);
        Long BpDimId = MemberReader.getDimensionIdByNum(ctx.getModelId(), DimTypesEnum.PROCESS.getNumber());
        loadAllSetting.forEach(f->{
            if(CollectionUtils.isNotEmpty(f.getDynamicObjectCollection("multitemplate"))) {
                DynamicObjectCollection memberRange = f.getDynamicObjectCollection("memberrange");
                // Collects the process members a formula's member range fixes. When a processIds
                // property exists, they are narrowed to those processes.
                Set<Long> fixBPs = memberRange.stream().filter(m -> m.getLong("dimension.id") == BpDimId).map(m -> m.getLong("memberid")).collect(Collectors.toSet());
                if (ctx.getProperty("processIds") != null) {
                    fixBPs.retainAll((Collection<? extends Long>) ctx.getProperty("processIds"));
                }
                // A template whose formula still fixes at least one process is excluded from the
                // no-formula handling.
                if (!fixBPs.isEmpty()) {
                    isNotNoFormulaTemps.addAll(f.getDynamicObjectCollection("multitemplate").stream().map(t -> t.getLong("fbasedataid.id")).collect(Collectors.toSet()));
                }
                // putIfAbsent keeps the processes taken from reports; the fixed processes only
                // apply to formulas that have no ERpt or Rpt reports.
                chkSetting2BPIds.putIfAbsent(f.getLong("id"), fixBPs);
            }
        });
        Map<Long, TemplateStatusVO> passedTemplate2Status = new HashMap<>();
        if(CollectionUtils.isNotEmpty(erptAndRptChkReports)){
            // A formula counts as failed if any of its ERpt or Rpt reports has the UNPASS result
            // type.
            List<DynamicObject> unPassedChkReports = erptAndRptChkReports.stream().filter(dy -> String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()).equals(dy.getString("chkresulttype"))).collect(Collectors.toList());
            Set<Long> unPassedChkSettingIds = unPassedChkReports.stream().map(dy -> dy.getLong("chkformula.id")).collect(Collectors.toSet());
            Map<Long, TemplateStatusVO> unPassedTemplate2Status = new HashMap<>();
            queryAllSetting.forEach(dy ->{
                if(unPassedChkSettingIds.contains(dy.getLong("id"))){
                    collectTemplate2Status(ctx.getCubeNumber(),unPassedTemplate2Status,dy, chkSetting2BPIds,orgCslSchemeIds,false);
                }else{
                    // When failures are the only stored reports, a non-failed formula counts as
                    // passed only if its template is in the exclusion set and is either checked or
                    // listed in tmpIds.
                    if(!isOnlySaveFailChk){
                        collectTemplate2Status(ctx.getCubeNumber(),passedTemplate2Status,dy, chkSetting2BPIds,orgCslSchemeIds,true);
                    }else{
                        long tempId = dy.getLong("multitemplate.fbasedataid.id");
                        if(isNotNoFormulaTemps.contains(tempId) && (checkedTemplateId.contains(tempId) || (templateIds != null && templateIds.contains(tempId)))){
                            collectTemplate2Status(ctx.getCubeNumber(),passedTemplate2Status,dy, chkSetting2BPIds,orgCslSchemeIds,true);
                        }
                    }
                }
            });
            // A scheme that failed on a template is removed from that template's passed schemes.
            // Example: passed {A,B} and failed {B} leave passed {A}, so no template and scheme
            // pair is written as both pass and fail.
            passedTemplate2Status.forEach((tempId,templateStatusVO)->{
                if(unPassedTemplate2Status.containsKey(tempId)){
                    templateStatusVO.getCslSchemeIds().removeIf(cslSchemeId -> unPassedTemplate2Status.get(tempId).getCslSchemeIds().contains(cslSchemeId));
                }
            });
            // Checked templates that received no formula status become no-formula templates.
            checkedTemplateId.forEach(id->{
                if(!unPassedTemplate2Status.containsKey(id) && !passedTemplate2Status.containsKey(id)){
                    collectNoFormulaTemplateStatus(id, orgCslSchemeIds, noFormulaTemplate2Status, bpNumber2Id, tmpId2ChkStatus,isNotNoFormulaTemps);
                }
            });
            // Templates named in tmpIds that were not covered above also become no-formula
            // templates.
            if(templateIds != null && !templateIds.isEmpty()){
                templateIds.forEach(templateId->{
                    if(!unPassedTemplate2Status.containsKey(templateId) && !passedTemplate2Status.containsKey(templateId) && !checkedTemplateId.contains(templateId)){
                        collectNoFormulaTemplateStatus(templateId, orgCslSchemeIds, noFormulaTemplate2Status, bpNumber2Id, tmpId2ChkStatus, isNotNoFormulaTemps);
                    }
                });
            }
            //build status
            createTemplateStatus(unPassedTemplate2Status, unPassedTemplate);
        }else{
            //only check compensatory template when only save error chkreport
            if(isOnlySaveFailChk && !isNotNoFormulaTemps.isEmpty()){
                DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting",
                        "id,multitemplate.fbasedataid.id,mulcslscheme.fbasedataid.id",
                        new QFBuilder("id", "in", chkSetting2BPIds.keySet())
                                .and("status", "=", CHKFormulaStatusEnum.enable.getIndex())
                                .and("multitemplate.fbasedataid.id", "!=", null)
                                .toArray());
                chkSetting.forEach(dy->{
                    collectTemplate2Status(ctx.getCubeNumber(),passedTemplate2Status,dy, chkSetting2BPIds,orgCslSchemeIds,true);
                });
            }
            // Every checked template goes through the no-formula path, which skips template 0 and
            // the templates in the exclusion set.
            checkedTemplateId.forEach(id-> collectNoFormulaTemplateStatus(id, orgCslSchemeIds, noFormulaTemplate2Status, bpNumber2Id, tmpId2ChkStatus, isNotNoFormulaTemps));
            if(templateIds != null && !templateIds.isEmpty()){
                templateIds.forEach(templateId->{
                    if(!checkedTemplateId.contains(templateId))
                        collectNoFormulaTemplateStatus(templateId, orgCslSchemeIds, noFormulaTemplate2Status, bpNumber2Id, tmpId2ChkStatus, isNotNoFormulaTemps);
                });
            }
        }
        //build passed templateStatus
        createTemplateStatus(passedTemplate2Status,passedTemplate);
        createTemplateStatus(noFormulaTemplate2Status,noFormulaTemplateNew);
        //merge Process Status
        IDNumberTreeNode realEntityNode = MemberReader.findEntityMemberById(modelNum, ChkCheckServiceHelper.getRealOrgId(ctx));
        Map<Long,Boolean> process2ChkResult = new HashMap<>();
        // Every merge status process starts as passed.
        mergeStatusProcessIds.forEach(processId->{Boolean b = process2ChkResult.put(processId, true);});
        chkReports.forEach(report->{
            //Find MarkedProcess By other Process For set total process status
            long totalProcess = ChkCheckServiceHelper.findTotalProcess(ctx.getCubeNumber(), report.getLong("process.id"));
            // Each report is mapped to its total process, and an UNPASS report turns that entry
            // false. Otherwise compute returns the current value, so a total process that was
            // never seeded stays absent. Example: a failed report whose total process T was seeded
            // sets T to false.
            process2ChkResult.compute(totalProcess,(processId,chkresult)->{
                if(ChkResultTypeEnum.UNPASS.getIndex() == report.getInt("chkresulttype")){
                    return false;
                }
                return chkresult;
            });
        });
        List<DynamicObject> orgStatus = new ArrayList<>();
        // One org-level row per total process, stored with template 0.
        process2ChkResult.forEach((k,v)->{
            DynamicObject status = getStatus(0L, k, v);
            //非ERPT/Rpt流程的状态组织取实际组织
            if(!erptAndRptProcessIds.contains(k)){
                status.set("org",realEntityNode.getId());
            }
            //only merge status so templateId is 0
            status.set("cslscheme",0L);
            orgStatus.add(status);
        });
        // Deletes the previous merge rows: chosen processes with template 0.
        QFilter mergeStatusFilter = mergeProcessFilter.and("tmp","=",0L);
        return saveTemplateStatus(unPassedTemplate, passedTemplate,noFormulaTemplateNew,orgStatus, commonFilter, new QFilter[]{tempStsDeleteFilter, mergeStatusFilter});
    }

    /**
     * NoFormula Template Need to compensation by BP
     * <p>other current Template override by formula result</p>
     */
    private void collectNoFormulaTemplateStatus(long templateId, Set<Long> orgCslSchemeIds, Map<Long, TemplateStatusVO> noFormulaTemplate2Status, Map<String, Long> bpNumber2Id, Map<Long, List<DynamicObject>> tmpId2ChkStatus, Set<Long> isNoFormulaTemps) {
        // Template 0 and the templates in the passed exclusion set are skipped; the caller passes
        // templates whose formulas fix processes.
        if(templateId == 0L || isNoFormulaTemps.contains(templateId)){
            return;
        }
        TemplateStatusVO templateStatusVO = new TemplateStatusVO(templateId);
        // Shares the caller's scheme set object rather than a copy, so every no-formula template
        // built in one sync reads the same set.
        templateStatusVO.setCslSchemeIds(orgCslSchemeIds);
        List<Long> processIds = (List<Long>) ctx.getProperty("processIds");
        // The process source is chosen in this order: the processIds property, then the
        // report_process_list property, then every chosen process. A child process maps to its
        // parent when the parent is also chosen; otherwise the process counts only if its number
        // is in REPORT_LIST_STATUS_PROCESS.
        if(CollectionUtils.isNotEmpty(processIds)) {
            bpNumber2Id.forEach((number,id)->{
                if(processIds.contains(id)) {
                    if(ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number)
                            && bpNumber2Id.containsKey(ParamConstant.CHILD_PROCESS_2_PARENT.get(number))) {
                        templateStatusVO.addProcess(ctx.getCubeNumber(), bpNumber2Id.get(ParamConstant.CHILD_PROCESS_2_PARENT.get(number)));
                    }else if(ParamConstant.REPORT_LIST_STATUS_PROCESS.contains(number)){
                        templateStatusVO.addProcess(ctx.getCubeNumber(), bpNumber2Id.get(number));
                    }
                }
            });
        }else if(ctx.getProperty("report_process_list") != null){
            //processIds为空时按报表流程列表处理
            Set<String> process = (Set<String>) ctx.getProperty("report_process_list");
            bpNumber2Id.forEach((number,id)->{
                if(process.contains(number)) {
                    if(ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number)
                            && bpNumber2Id.containsKey(ParamConstant.CHILD_PROCESS_2_PARENT.get(number))) {
                        templateStatusVO.addProcess(ctx.getCubeNumber(), bpNumber2Id.get(ParamConstant.CHILD_PROCESS_2_PARENT.get(number)));
                    }else if(ParamConstant.REPORT_LIST_STATUS_PROCESS.contains(number)){
                        templateStatusVO.addProcess(ctx.getCubeNumber(), bpNumber2Id.get(number));
                    }
                }
            });
        }else{
            bpNumber2Id.forEach((number,id)->{
                if(ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number)
                        && bpNumber2Id.containsKey(ParamConstant.CHILD_PROCESS_2_PARENT.get(number))){
                    templateStatusVO.addProcess(ctx.getCubeNumber(),bpNumber2Id.get(ParamConstant.CHILD_PROCESS_2_PARENT.get(number)));
                }else if(ParamConstant.REPORT_LIST_STATUS_PROCESS.contains(number)){
                    templateStatusVO.addProcess(ctx.getCubeNumber(), bpNumber2Id.get(number));
                }
            });
        }
        //补偿旧栅栏的流程
        compensateOldProcess4Sts(templateStatusVO,tmpId2ChkStatus.get(templateId));
        noFormulaTemplate2Status.put(templateId,templateStatusVO);
    }

    /**
     * 补偿栅栏状态流程
     * @param templateStatusVO 新模板状态
     * @param dys 旧模板状态
     */
    private void compensateOldProcess4Sts(TemplateStatusVO templateStatusVO,List<DynamicObject> dys){
        // Adds each old process that is not yet on the template and whose number is in
        // REPORT_LIST_STATUS_PROCESS. addProcess applies the same number check again for real
        // templates.
        if(CollectionUtils.isNotEmpty(dys)) {
            //旧的流程必须补偿，防止栅栏丢失。
            Set<Long> newProcess = templateStatusVO.getProcessIds();
            dys.forEach(dy->{
                if(!newProcess.contains(dy.getLong("process.id"))
                        && ParamConstant.REPORT_LIST_STATUS_PROCESS.contains(dy.getString("process.number"))
                ) {
                    templateStatusVO.addProcess(ctx.getCubeNumber(), dy.getLong("process.id"));
                }
            });
        }
    }

    private static boolean isErptOrRpt(Map<String, Long> bpNumber2Id, String number) {
        String parentNumber = ParamConstant.CHILD_PROCESS_2_PARENT.get(number);
        return ParamConstant.CHILD_PROCESS_2_PARENT.containsKey(number)
                && bpNumber2Id.containsKey(parentNumber)
                && ("ERpt".equals(parentNumber) || "Rpt".equals(parentNumber));
    }

    /**
     * Writes one row for each scheme and process pair of every template. Example: schemes {S1,S2}
     * and process {P1} give two rows. An empty scheme or process set gives no rows.
     */
    private void createTemplateStatus(Map<Long,TemplateStatusVO> template2Status, List<DynamicObject> templateStatus){
        template2Status.forEach((tempId,templateStatusVO)->{
            Set<List<Long>> clsSchemeProcess = Sets.cartesianProduct(templateStatusVO.getCslSchemeIds(),templateStatusVO.getProcessIds());
            clsSchemeProcess.forEach(cp->{
                // In each pair from cartesianProduct, element 0 is the scheme and element 1 is the
                // process, following the argument order.
                DynamicObject templateChkStatus = getStatus(templateStatusVO.getTemplateId(), cp.get(1), templateStatusVO.isPass());
                templateChkStatus.set("cslscheme", cp.get(0));
                templateStatus.add(templateChkStatus);
            });
        });
    }

    /**
     * Deletes the old template rows and the old merge rows, then saves every group with fixed
     * status values. It returns a map from template id string to its (checkedstatus, chkresult)
     * pair for the templates the context asked about.
     */
    private Map<String,Pair<Integer,Integer>> saveTemplateStatus(List<DynamicObject> unPassedTemplate, List<DynamicObject> passedTemplate, List<DynamicObject> noFormulaTemplateNew, List<DynamicObject> orgStatus, QFilter commonFilter, QFilter[] qFilters) {
        //returnTemplate
        Map<String,Pair<Integer,Integer>> checkTempStatus = new HashMap<>();
        // Both deletes and all saves run in one transaction. On any error it is rolled back, the
        // error is logged and no template statuses are returned.
        try (TXHandle tx = TX.required()) {
            try {
                // qFilters[0] removes the old template rows and qFilters[1] the old merge rows,
                // both within commonFilter.
                DeleteServiceHelper.delete("bcm_status",new QFilter[]{commonFilter, qFilters[0]});
                DeleteServiceHelper.delete("bcm_status",new QFilter[]{commonFilter, qFilters[1]});
                // Only templates in tmpIds and processes in processIds are reported back. Without
                // these properties the empty collections make the returned map empty.
                Set<Long> templateIds = ctx.getProperty("tmpIds") == null ? new HashSet<>(1) : (Set<Long>) ctx.getProperty("tmpIds");
                List<Long> processIds = new ArrayList<>();
                if (ctx.getProperty("processIds") != null) {
                    processIds.addAll((Collection<? extends Long>) ctx.getProperty("processIds"));
                }
                // The groups are written in the order no-formula, passed, failed, so a template
                // present in several groups ends with the failed pair. Example: template 5 in both
                // the passed and the failed lists maps to (UNPASS, UNPASS).
                noFormulaTemplateNew.forEach(dy->{
                    dy.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
                    dy.set("chkresult", ChkStatusEnum.NOFORMULA.getStatus());
                    if (isCheckTemplate(templateIds, processIds, dy))
                        checkTempStatus.put(templateKey(dy.getLong("tmp")), Pair.onePair(ChkStatusEnum.PASS.getStatus(), ChkStatusEnum.NOFORMULA.getStatus()));
                });
                passedTemplate.forEach(dy->{
                    dy.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
                    dy.set("chkresult", ChkStatusEnum.PASS.getStatus());
                    if (isCheckTemplate(templateIds, processIds, dy))
                        checkTempStatus.put(templateKey(dy.getLong("tmp")), Pair.onePair(ChkStatusEnum.PASS.getStatus(), ChkStatusEnum.PASS.getStatus()));
                });
                unPassedTemplate.forEach(dy->{
                    dy.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
                    dy.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
                    if (isCheckTemplate(templateIds, processIds, dy))
                        checkTempStatus.put(templateKey(dy.getLong("tmp")), Pair.onePair(ChkStatusEnum.UNPASS.getStatus(), ChkStatusEnum.UNPASS.getStatus()));
                });
                SaveServiceHelper.save(noFormulaTemplateNew.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(passedTemplate.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(unPassedTemplate.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(orgStatus.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                checkTempStatus.clear();
                LOG.error("save status error!",e);
            }
        }
        return checkTempStatus;
    }

    private static String templateKey(Long templateId){
        return templateId + "";
    }

    private static boolean isCheckTemplate(Set<Long> templateIds, List<Long> processIds, DynamicObject dy) {
        // A row qualifies only when both its template and its process were requested.
        return templateIds.contains(dy.getLong("tmp")) && processIds.contains(dy.getLong("process"));
    }

    /**
     * 收集模板状态
     * @param template2Status 模板状态
     * @param dy 公式
     * @param pass 状态是否通过
     */
    private void collectTemplate2Status(String modelNum, Map<Long, TemplateStatusVO> template2Status, DynamicObject dy, Map<Long, Set<Long>> allChkSettingIds, Set<Long> orgCslSchemeIds, boolean pass) {
        template2Status.putIfAbsent(dy.getLong("multitemplate.fbasedataid.id"),new TemplateStatusVO(dy.getLong("multitemplate.fbasedataid.id")));
        TemplateStatusVO templateStatusVO = template2Status.get(dy.getLong("multitemplate.fbasedataid.id"));
        long cslSchemeId = dy.getLong("mulcslscheme.fbasedataid.id");
        if(cslSchemeId == 0L){
            templateStatusVO.setCslSchemeIds(new HashSet<>(orgCslSchemeIds));
        }else{
            templateStatusVO.addCslScheme(cslSchemeId);
        }
        templateStatusVO.setPass(pass);
        // The formula's processes come from the map built in sync. Each is replaced by its total
        // process, and a process with no total process found is skipped.
        allChkSettingIds.get(dy.getLong("id")).forEach(processId-> {
            //Find TotalMarkedProcess By other Process For set total process status
            long totalProcessId = ChkCheckServiceHelper.findTotalProcess(modelNum, processId);
            if (totalProcessId != IDNumberTreeNode.NotFoundTreeNode.getId()) {
                templateStatusVO.addProcess(ctx.getCubeNumber(), totalProcessId);
            }
        });
    }

    private Map<String,Pair<Integer,Integer>> run() {
        // One lock per cube, org, scenario, year and period. Runs for the same slice are
        // serialized, and different slices can run at the same time.
        String lockKey = String.format("%s|%s|%s|%s|%s", ctx.getCubeNumber(), ctx.getOrg(), ctx.getScenario(), ctx.getYear(), ctx.getPeriod());
        try (DLock lock = DLock.create(lockKey).fastMode()) {
            // If the lock is not obtained, the failure is logged and an empty map is returned with
            // nothing written.
            boolean locked = lock.tryLock(3000);
            if (locked) {
                try {
                    return sync();
                } catch (Exception e) {
                    // A failure in sync is logged and an empty map is returned; the finally block
                    // still releases the lock.
                    LOG.error("sync chkCheckStatus failed...", e);
                } finally {
                    lock.unlock();
                }
            } else {
                LOG.error("get lock failed!lockKey=" + lockKey);
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
        return new HashMap<>();
    }

    /**
     * Working state of one template in sync: its processes, consolidation schemes and pass flag.
     * createTemplateStatus expands it into rows.
     */
    static class TemplateStatusVO{
        private long  templateId;

        private Set<Long> processIds;

        private Set<Long> cslSchemeIds;

        private long currencyId;

        private boolean pass;

        private long orgId;

        public TemplateStatusVO(long templateId) {
            this.processIds = new HashSet<>(10);
            this.cslSchemeIds = new HashSet<>(10);
            this.templateId = templateId;
        }

        public TemplateStatusVO(long templateId, long orgId) {
            this.processIds = new HashSet<>(10);
            this.cslSchemeIds = new HashSet<>(10);
            this.templateId = templateId;
            this.orgId = orgId;
        }

        public long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(long templateId) {
            this.templateId = templateId;
        }

        public Set<Long> getProcessIds() {
            return processIds;
        }

        public void setProcessIds(Set<Long> processIds) {
            this.processIds = processIds;
        }

        public Set<Long> getCslSchemeIds() {
            return cslSchemeIds;
        }

        public void setCslSchemeIds(Set<Long> cslSchemeIds) {
            this.cslSchemeIds = cslSchemeIds;
        }

        public long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(long currencyId) {
            this.currencyId = currencyId;
        }

        public boolean isPass() {
            return pass;
        }

        public void setPass(boolean pass) {
            this.pass = pass;
        }

        public void addCslScheme(long cslSchemeId) {
            this.cslSchemeIds.add(cslSchemeId);
        }

        /**
         * For a real template, keeps a process only if the thread cache finds it and its number is
         * in REPORT_LIST_STATUS_PROCESS. Template 0 is the merge status and accepts any process.
         */
        public void addProcess(String modelNum, long processId) {
            if(templateId != 0) {
                //LimitProcess
                IDNumberTreeNode process = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.PROCESS.getNumber(), processId);
                if (process != IDNumberTreeNode.NotFoundTreeNode && ParamConstant.REPORT_LIST_STATUS_PROCESS.contains(process.getNumber())) {
                    this.processIds.add(processId);
                }
            }else{
                //merge Status
                this.processIds.add(processId);
            }
        }

        public long getOrgId() {
            return orgId;
        }

        public void setOrgId(long orgId) {
            this.orgId = orgId;
        }
    }
}
