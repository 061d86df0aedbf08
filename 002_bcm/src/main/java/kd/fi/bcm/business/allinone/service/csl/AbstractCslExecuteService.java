/*
 * Runs the consolidation-side steps of an all-in-one merge for one organisation node: status
 * bookkeeping around the run, report and adjustment rules, currency conversion, contribution (CC)
 * and ARPT calculation through OLAP run scripts, and ordering against related organisations.
 * executeService may swap the scenario for a quoted one, then hands control to the parent flow,
 * which calls beforeExecuteService, willSkipExecuteService and afterExecuteService around the
 * subclass work. Status changes are written onto the shared ecData and pcData control records in
 * memory and saved together in afterExecuteService. Subclasses supply the base run-script scope
 * through genRunScriptScope; getFullScopeInfo narrows it to merge members before every script
 * call.
 */
package kd.fi.bcm.business.allinone.service.csl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.allinone.service.IAggSpecialScopeAdd;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.computing.ScopeInfo;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractCslExecuteService extends AbstractExecuteService {

    /**
     * Set by willSkipExecuteService to true when a leaf organisation has no OLAP data for the
     * context; afterExecuteService then writes a final status for the skipped org.
     */
    protected boolean willBeSkipExecute = false;
    /**
     * Set by willSkipExecuteService for skips that come from parent rules, submitted or archived
     * flow, or a closed period; these skips leave the calculate status unchanged.
     */
    protected boolean willBeSkipExecuteNotUpdateStatus = false;
    /**
     * Control records for the entity-currency and parent-currency sides, loaded in
     * initMergeControlData; either may be null, and every status update checks for that.
     */
    protected DynamicObject ecData;
    protected DynamicObject pcData;
    /**
     * Dimensions (account, change type, rule, data sort) that removeEmptyScopeDim keeps even when
     * their member list ends up empty.
     */
    private static Set<String> setMergeDimNumberSet = new HashSet<>(Arrays.asList(PresetConstant.ACCOUNT_DIM, PresetConstant.CHANGETYPE_DIM, PresetConstant.RULE_DIM, PresetConstant.DATASORT_DIM));

    /**
     * orgNode is assigned here, and every later step reads it for leaf status, currencies, level
     * and relation number.
     */
    protected AbstractCslExecuteService(OrgNode orgNode) {
        this.orgNode = orgNode;
    }

    @Override
    public void executeService(ExecuteContext ctx) {
        // The context must be stored before the quote-lock check, because that check and every
        // later helper read _ctx.
        this._ctx = ctx;
        // 引用锁定时，将场景替换为引用的场景
        if (MergeControlHelper.isQuoteLocked(_ctx.getModel().getId(), _ctx.getScenario().getId(), _ctx.getFy().getId(), _ctx.getPeriod().getId(), _ctx.getOrg().getId())) {
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(_ctx.getModel().getNumber(), _ctx.getScenario().getId());
            Long quoteSceneId = (Long) sceneNode.getProperty("scenequote.id");
            // When the scenario is quote-locked but no quoted scenario id above zero is set, the
            // method returns without running the merge for this org at all.
            if (quoteSceneId == null || quoteSceneId <= 0L) return;
            IDNumberTreeNode quoteSceneNode = MemberReader.findScenaMemberById(_ctx.getModel().getNumber(), quoteSceneId);
            // If the quoted scenario cannot be found, the original scenario stays in the context
            // and the merge goes on with it.
            if (quoteSceneNode != IDNumberTreeNode.NotFoundTreeNode) {
                ctx.setScenario(SimpleItem.newOne(quoteSceneNode.getId(), quoteSceneNode.getNumber()));
            }
        }

        // The key is built after any scenario swap, so it names the scenario that is actually
        // merged.
        String traceKey = String.format("AllMerge:%s|%s|%s|%s", ctx.getFy().getNumber(), ctx.getPeriod().getNumber(), ctx.getScenario().getNumber(), ctx.getOrg().getNumber());
        try (TraceSpan span = Tracer.create(traceKey, "AllMerge")) {
        }
        // The parent flow runs only after the context and the scenario are final.
        super.executeService(ctx);
    }
    
    @Override
    protected void initMergeControlData() {
        // The parent loads mergeData first; the EC and PC records are copied out of it only when
        // it exists, so both fields stay null otherwise.
        super.initMergeControlData();
        if (mergeData != null){
            ecData = mergeData.getEcData();
            pcData = mergeData.getPcData();
        }
    }
    
    @Override
    protected void beforeExecuteService() {
        logger.startWatch();
        // Waiting for neighbouring orgs happens only under the old dispatcher. A wait failure is
        // logged and does not stop the run.
        if (!ConfigServiceHelper.getBoolParam(_ctx.getModel().getId(), "isNewDispatcher")) {
            // 等待上级、本级及下级单位结束
            try {
                wait4Processing();
            } catch (Exception e) {
                logger.error("wait4Processing error: ", e);
            }
        }

        // 更新计算状态 进行中
        updateCalculateStatus("Z", true);
        // 合并之前 组织计算一下
        try {
            // Business rules run here only for leaf orgs in a full merge; in every other case the
            // status simply goes to C.
            if (orgNode.isLeaf() && _ctx.isMergeAll()) {
                doCalcBizRule();
            }
            updateCalculateStatus("C", false);
        } catch (Exception e) {
            logger.error(e);
            collectLog(e);
            // Any rule failure is recorded in logCollector and the status becomes E, so
            // afterExecuteService and checkUp can see it.
            updateCalculateStatus("E", false);
        }
        logger.infoEnd(String.format(ResManager.loadKDString("智能合并：组织[%s]执行[beforeExecuteService]耗时","AbstractCslExecuteService_10","fi-bcm-business",new Object[]{}), orgNode.getNumber()));
    }

    @Override
    protected void afterExecuteService() {
        logger.startWatch();
        try {
            // willSkipExecuteService is run again here, which recomputes both skip flags. A final
            // C or E status is written only for the no-data skip, and the choice depends on
            // whether any error text was collected.
            if (willSkipExecuteService() && willBeSkipExecute) {
                // 如果跳过这个组织，按是否有异常日志更新状态
                if (logCollector.length() == 0) {
                    updateStatusWhenSkill("C");
                } else {
                    updateStatusWhenSkill("E");
                }
            }
            // 更新组织计算状态
            updateMergeControlData();
        } catch (Exception e) {
            logger.error("All_in_One updateStatus Exception.-" + _ctx.getOrg().number, e);
            collectLog(e);
        } finally {
            // 设置进度
            if (!ConfigServiceHelper.getBoolParam(_ctx.getModel().getId(), "isNewDispatcher")) {
                // Under the old dispatcher, progress moves forward for leaf orgs, or for any org
                // when the context is not a consolidation run.
                if (orgNode.isLeaf() || !_ctx.isCsl()) {
                    ProgressCacheHelper.setProcess(_ctx.getProgressId(), orgNode.isLeaf());
                }
            }
        }
        // Only the entry org's context tears down the progress entry, its shutdown monitor and the
        // outline caches, and then sends the completion message. A failure in any of these is
        // logged and collected, not thrown.
        if (_ctx.isEntryCtx()) {
            // 进度完成 取消监听
            try {
                ProgressCacheHelper.removeProcess(_ctx.getProgressId());
                JVMShutdownHook.removeMonitorProgress(_ctx.getProgressId());
                MsServiceHelper.invalidateAllCurrOutlineCache(String.valueOf(_ctx.getProgressId()));
                MsServiceHelper.invokeInvalidateOutlineCache(String.valueOf(_ctx.getProgressId()));
                // 检查数据
                if (ConfigServiceHelper.getBoolParam(_ctx.getModel().getId(), "CM029")) {
                    checkUp();
                }
                sendMessageByCalc();
            } catch (Exception e) {
                logger.error(e);
                collectLog(e);
            }
        }
        logger.infoEnd(String.format(ResManager.loadKDString("智能合并：组织[%s]执行[afterExecuteService]耗时","AbstractCslExecuteService_11","fi-bcm-business",new Object[]{}), orgNode.getNumber()));
    }

    @Override
    protected boolean willSkipExecuteService() {
        // Has side effects: both skip flags are stored on the instance for afterExecuteService.
        // The service is skipped if either flag is true.
        willBeSkipExecute = !isExistsData4DetailEntity();
        // Besides the parent's own rule, the org is skipped when the PC flow is submitted, when
        // the data is archived, when the EC flow is submitted and EC equals PC, or when the period
        // is not open for the org.
        willBeSkipExecuteNotUpdateStatus = super.willSkipExecuteService() || status.getPcFlow().isSubmit()
            || status.getArchive().isArchive() || (status.getFlow().isSubmit() && orgNode.getEC().equals(orgNode.getPC()))
            || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(_ctx.getModel().getId(), _ctx.getModel().getNumber(),
                        _ctx.getOrg().getNumber(), _ctx.getScenario().getId(), _ctx.getFy().getId(), _ctx.getPeriod().getId());
        return willBeSkipExecute || willBeSkipExecuteNotUpdateStatus;
    }

    /**
     * 默认使用合并通用范围
     */
    protected IAggSpecialScopeAdd addSpecialDimensionScope() {
        // The default special scope adds currency and entity through addCslCommonScope; subclasses
        // may return a different adder.
        return this::addCslCommonScope;
    }

    /**
     * 合并通用范围：币别和组织
     */
    protected void addCslCommonScope(AggScriptBuilder ss) {
        // Leaf orgs always use the consolidation currency and the parent-relation entity member.
        // Non-leaf orgs use those only in a consolidation run, and otherwise use their own EC and
        // org number.
        if (orgNode.isLeaf()) {
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getCslCurrency());
            ss.addDimensionScope(PresetConstant.ENTITY_DIM, orgNode.getRelaWithParent());
        } else {
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.isCsl() ? orgNode.getCslCurrency() : orgNode.getEC());
            ss.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.isCsl() ? orgNode.getRelaWithParent() : orgNode.getNumber());
        }
    }

    /**
     * 计算贡献数(CC)
     */
    protected void calculateContribution() {
        // ARPT has to be filled first, because the CC formula below reads ARPT when that member
        // exists.
        calculateARpt();
        // CC为动态存储时不计算
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "CC")) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String relaWithParent = orgNode.getRelaWithParent();
        // Every member is addressed on the parent-relation entity. For example, with ARPT present
        // the script becomes
        // run(SCOPE_4_AllInOne,"v('entity@R,process@CC')=v('entity@R,process@EJE')+v('entity@R,process@ARPT')+v('entity@R,process@CADJ')"),
        // where R is the relation number.
        PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CC"), relaWithParent);
        List<PairList<String, String>> combine = new ArrayList<>(3);
        List<PairList<String, String>> eje = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EJE"), relaWithParent);
        combine.addAll(eje);
        // Models without an ARPT process member compute CC = EJE + PC + ADJ; models that have it
        // compute CC = EJE + ARPT + CADJ.
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT") == IDNumberTreeNode.NotFoundTreeNode) {
            List<PairList<String, String>> pc = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "PC"), relaWithParent);
            List<PairList<String, String>> adj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"), relaWithParent);
            combine.addAll(pc);
            combine.addAll(adj);
        } else {
            List<PairList<String, String>> arpt = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ARPT"), relaWithParent);
            List<PairList<String, String>> cadj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CADJ"), relaWithParent);
            combine.addAll(arpt);
            combine.addAll(cadj);
        }
        // All script calls in this class end with a semicolon.
        sb.append(wrapRunFunction(buildEquation(left, combine))).append(';');
        executeTheRunScript(sb.toString());
    }

    protected void calculateRpt() {
        // Rpt为动态存储时不计算
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "Rpt")) {
            return;
        }
        // Rpt is aggregated only when the model defines the member, and the extra scope callback
        // is empty.
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "Rpt") != IDNumberTreeNode.NotFoundTreeNode) { // 如果有Rpt节点
            executeAggRule(PairList.newWithParam(PresetConstant.PROCESS_DIM, "Rpt"), ss -> {
            });
        }
    }

    private void calculateARpt() {
        // ARPT为动态存储时不计算
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT")) {
            return;
        }
        // ARPT on the parent-relation entity equals ADJ on that same entity plus Rpt on the org's
        // own number. The org's own number is used because Rpt is stored there and not on the
        // relation member.
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT") != IDNumberTreeNode.NotFoundTreeNode) {
            String relaWithParent = orgNode.getRelaWithParent();
            PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ARPT"), relaWithParent);
            List<PairList<String, String>> adj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"), relaWithParent);
            List<PairList<String, String>> rpt = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "Rpt"), orgNode.getNumber());
            List<PairList<String, String>> combine = new ArrayList<>(2);
            combine.addAll(adj);
            combine.addAll(rpt);
            executeTheRunScript(wrapRunFunction(buildEquation(left, combine)) + ';');
        }
    }

    private boolean isExistsData4DetailEntity() {
        // The global notSkipNoDataOrg parameter turns off the no-data skip completely.
        if (ConfigServiceHelper.getGlobalBoolParam("notSkipNoDataOrg")) {
            return true;
        }
        // Only leaf orgs are checked for data; parents always count as having data.
        if (!orgNode.isLeaf()) return true;
        SQLBuilder sql = new SQLBuilder(_ctx.getModel().getNumber());
        // Matches rows on the org number or its parent-relation member, for the context year,
        // period and scenario. A top-1, single-column query is enough to decide whether any data
        // exists.
        sql.addFilter(PresetConstant.ENTITY_DIM, orgNode.getNumber(), orgNode.getRelaWithParent());
        sql.addFilter(PresetConstant.FY_DIM, _ctx.getFy().number);
        sql.addFilter(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        sql.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        sql.setTop(1);
        sql.addSelectField(PresetConstant.ENTITY_DIM);
        return OlapServiceHelper.queryData(sql).getFetchSize() > 0;
    }

    /**
     * 计算报表，权益调整
     */
    protected void doCalcBizRule() {
        // The EIRpt and ERAdj rules run on the EC side only when willExecByStatus allows them; the
        // org cache is saved only after they run.
        if (!willExecByStatus(true, _ctx.isSkipEcRule())) return;
        WatchLoggerUtil.logTime(logger, () -> getBizRuleExecuteService().executeRule(Lists.newArrayList("EIRpt", "ERAdj"), orgNode.getEC()),
            String.format(ResManager.loadKDString("组织[%s]合并执行[报表计算]耗时","AbstractCslExecuteService_12","fi-bcm-business",new Object[]{}), orgNode.getNumber()));
        saveOrgCacheByCalc();
    }

    /**
     * 折算
     */
    protected void doConvert() {
        // Conversion follows the PC-side flow and convert status, with isSkipPcRule as the skip
        // switch.
        if (!willExecByStatus(false, _ctx.isSkipPcRule()))
            return;
        executeConvert();
    }

    /**
     * 包装run脚本
     */
    protected String wrapRunFunction(String script) {
        // SCOPE_4_AllInOne is the parameter name that executeTheRunScript binds to the computed
        // scope.
        return "run(SCOPE_4_AllInOne,\"" + script + "\")";
    }

    /**
     * 根据多个组织构建run脚本所需的V
     */
    protected List<PairList<String, String>> buildRight(PairList<String, String> vs, String... orgs) {
        // Returns one V per org. With a single org it is a one-element list.
        return buildV(vs, orgs);
    }

    /**
     * 根据一个组织构建run脚本所需的V
     */
    protected PairList<String, String> buildLeft(PairList<String, String> vs, String... orgs) {
        // Needs at least one org, otherwise get(0) throws.
        return buildV(vs, orgs).get(0);
    }

    /**
     * Each V starts with the entity pair and then copies every pair in vs, so the entity always
     * comes first and a V is never empty.
     */
    protected List<PairList<String, String>> buildV(PairList<String, String> vs, String... orgs) {
        List<PairList<String, String>> pairs = new ArrayList<>(orgs.length);
        for (String org : orgs) {
            PairList<String, String> p = new PairList<>();
            p.addPair(PresetConstant.ENTITY_DIM, org);
            vs.forEach(e -> p.addPair(e.p1, e.p2));
            pairs.add(p);
        }
        return pairs;
    }

    /**
     * Joins the right-hand Vs with '+' and drops the trailing one. An empty right list would make
     * the removed character the '=' sign, so callers always pass at least one V.
     */
    protected String buildEquation(PairList<String, String> left, List<PairList<String, String>> right) {
        StringBuilder sb = new StringBuilder();
        sb.append(buildVParameter(left));
        sb.append('=');
        for (PairList<String, String> v : right) {
            sb.append(buildVParameter(v));
            sb.append('+');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    protected void executeTheRunScript(String script) {
        Map<String, Object> params = new HashMap<>(16);
        // The scope is worked out again on each call, so configuration changes made between
        // scripts take effect.
        params.put("SCOPE_4_AllInOne", getFullScopeInfo());
        // Marks the write as coming from source type C1.
        params.put("sourceType", OlapSourceEnum.C1.getType());
        OlapServiceHelper.excuteScript(_ctx.getModel().number, script, params);
    }

    protected ScopeInfo getFullScopeInfo() {
        ScopeBuilder ss = genRunScriptScope();
        
        Long modelId = _ctx.getModel().getId();
        Set<String> allDimNumberSet = getAllDimNumberByModel(modelId);
        
        // Each Recorder starts as TRUE and becomes FALSE once its dimension is found in the
        // subclass scope. A TRUE value after the loop means the dimension still needs a scope
        // added.
        Recorder<Boolean> changeTypeRecorder = new Recorder<>(Boolean.TRUE);
        List<String> mergeChangeTypes = new ArrayList<>(MergeControlHelper.getMergeChangeType(modelId));
        List<String> allUserDefineDimNumList = MergeControlHelper.getUserDefineDimensionNumListByModel(modelId);
        
        // Report-triggered runs that include not-merge members filter only the change-type
        // dimension. Account, rule, data-sort and user-defined filtering is skipped, and empty
        // scopes are pruned.
        if (_ctx.isFromRpt() && _ctx.isContainNotMergeMember()) {
            ss.getScopes().forEach(scope -> {
                if (scope.getDimNum().equals(PresetConstant.CHANGETYPE_DIM)) {
                    changeTypeRecorder.setRecord(Boolean.FALSE);
                    mergeChangeTypes.retainAll(Arrays.asList(scope.getScope()));
                    scope.setScope(mergeChangeTypes.toArray(new String[0]));
                }
            });
            // A change-type scope is added only when the model has that dimension and the subclass
            // scope did not already contain it.
            if (allDimNumberSet.contains(PresetConstant.CHANGETYPE_DIM) && changeTypeRecorder.getRecord()) {
                ss.addDimensionScope(PresetConstant.CHANGETYPE_DIM, mergeChangeTypes.toArray(new String[0]));
            }
            removeEmptyScopeDim(ss, allUserDefineDimNumList);
            return ss.genScopeInfo();
        }
        List<String> mergeAccounts = new ArrayList<>(MergeControlHelper.getMergeAccounts(modelId));
        Recorder<Boolean> accountRecorder = new Recorder<>(Boolean.TRUE);
        Recorder<Boolean> mgRecorder = new Recorder<>(Boolean.TRUE);
        Recorder<Boolean> dsRecorder = new Recorder<>(Boolean.TRUE);
        // 记录在范围中已处理过的自定义维度
        Set<String> hasDealUserDefineDimSet = new HashSet<>(6);
        ss.getScopes().forEach(scope -> {
            if (scope.getDimNum().equals(PresetConstant.ACCOUNT_DIM)) {
                accountRecorder.setRecord(Boolean.FALSE);
                // Existing scopes are cut down to their intersection with the merge members. For
                // example, merge accounts [A,B,C] and scope [B,D] become [B]; no overlap leaves an
                // empty array.
                mergeAccounts.retainAll(Arrays.asList(scope.getScope()));
                scope.setScope(mergeAccounts.toArray(new String[0]));
            }
            
            if (scope.getDimNum().equals(PresetConstant.CHANGETYPE_DIM)) {
                changeTypeRecorder.setRecord(Boolean.FALSE);
                mergeChangeTypes.retainAll(Arrays.asList(scope.getScope()));
                scope.setScope(mergeChangeTypes.toArray(new String[0]));
            }

            // isNotFilterMember is read again for each scope entry. When it is true, the rule,
            // data-sort and user-defined dimensions keep their scopes unchanged.
            boolean isNotFilterMember = ConfigServiceHelper.getBoolParam(modelId, "isNotFilterMember");
            if (!isNotFilterMember) {
                if (scope.getDimNum().equals(PresetConstant.RULE_DIM)) {
                    mgRecorder.setRecord(Boolean.FALSE);
                    List<String> mergeMultiGAAP = new ArrayList<>(MergeControlHelper.getMergeMembers(_ctx.getModel().getNumber(), PresetConstant.RULE_DIM));
                    mergeMultiGAAP.retainAll(Arrays.asList(scope.getScope()));
                    scope.setScope(mergeMultiGAAP.toArray(new String[0]));
                }

                if (scope.getDimNum().equals(PresetConstant.DATASORT_DIM)) {
                    dsRecorder.setRecord(Boolean.FALSE);
                    List<String> mergeDataSort = new ArrayList<>(MergeControlHelper.getMergeMembers(_ctx.getModel().getNumber(), PresetConstant.DATASORT_DIM));
                    mergeDataSort.retainAll(Arrays.asList(scope.getScope()));
                    scope.setScope(mergeDataSort.toArray(new String[0]));
                }

                // 自定义维度处理
                if (allUserDefineDimNumList.contains(scope.getDimNum())) {
                    // User-defined dimensions found here are remembered so the loop below does not
                    // add a second scope for them.
                    hasDealUserDefineDimSet.add(scope.getDimNum());
                    List<String> mergeUserDefine = new ArrayList<>(MergeControlHelper.getMergeMembers(_ctx.getModel().getNumber(), scope.getDimNum()));
                    mergeUserDefine.retainAll(Arrays.asList(scope.getScope()));
                    scope.setScope(mergeUserDefine.toArray(new String[0]));
                }
            }
        });

        // Accounts missing from the scope are limited to merge accounts only when the model has
        // some not-merge accounts. Otherwise no filter is needed and the scope stays open.
        if (accountRecorder.getRecord() && checkDimExistNoMergeMember(_ctx.getModel().getNumber(), PresetConstant.ACCOUNT_DIM)) {
            ss.addDimensionScope(PresetConstant.ACCOUNT_DIM, mergeAccounts.toArray(new String[0]));
        }

        if (allDimNumberSet.contains(PresetConstant.CHANGETYPE_DIM) && changeTypeRecorder.getRecord()) {
            ss.addDimensionScope(PresetConstant.CHANGETYPE_DIM, mergeChangeTypes.toArray(new String[0]));
        }

        boolean isNotFilterMember = ConfigServiceHelper.getBoolParam(modelId, "isNotFilterMember");
        if (!isNotFilterMember) {
            // Rule and data-sort scopes are added only when the dimension exists, was not in the
            // scope, has not-merge members and has at least one merge member.
            if (allDimNumberSet.contains(PresetConstant.RULE_DIM) && mgRecorder.getRecord() && checkDimExistNoMergeMember(_ctx.getModel().getNumber(), PresetConstant.RULE_DIM)) {
                List<String> ruleMergeMembers = new ArrayList<>(MergeControlHelper.getMergeMembers(_ctx.getModel().getNumber(), PresetConstant.RULE_DIM));
                if (!ruleMergeMembers.isEmpty()) {
                    ss.addDimensionScope(PresetConstant.RULE_DIM, ruleMergeMembers.toArray(new String[0]));
                }
            }

            if (allDimNumberSet.contains(PresetConstant.DATASORT_DIM) && dsRecorder.getRecord() && checkDimExistNoMergeMember(_ctx.getModel().getNumber(), PresetConstant.DATASORT_DIM)) {
                List<String> dataSortMergeMembers = new ArrayList<>(MergeControlHelper.getMergeMembers(_ctx.getModel().getNumber(), PresetConstant.DATASORT_DIM));
                if (!dataSortMergeMembers.isEmpty()) {
                    ss.addDimensionScope(PresetConstant.DATASORT_DIM, dataSortMergeMembers.toArray(new String[0]));
                }
            }

            // The same rule applies to each user-defined dimension not handled in the loop: it is
            // restricted to merge members only when not-merge members exist and the merge list is
            // not empty.
            for (String userDefineDim : allUserDefineDimNumList) {
                if (!hasDealUserDefineDimSet.contains(userDefineDim) && checkDimExistNoMergeMember(_ctx.getModel().getNumber(), userDefineDim)) {
                    //用户自定维度
                    List<String> userDefineMergeMembers = new ArrayList<>(MergeControlHelper.getMergeMembers(_ctx.getModel().getNumber(), userDefineDim));
                    if (!userDefineMergeMembers.isEmpty()) {
                        ss.addDimensionScope(userDefineDim, userDefineMergeMembers.toArray(new String[0]));
                    }
                }
            }
        }

        // 来自报表时移除范围为空的维度
        if (_ctx.isFromRpt()) {
            removeEmptyScopeDim(ss, allUserDefineDimNumList);
        }
        
        return ss.genScopeInfo();
    }

    /**
     * 移除范围成员长度为0的维度
     * 科目、变动类型、准则、数据分类及自定义维度除外
     * 
     * @param scopeBuilder 合并范围
     * @param allUserDefineDimNumList 模型所有自定义维度编码
     */
    private void removeEmptyScopeDim(ScopeBuilder scopeBuilder, List<String> allUserDefineDimNumList) {
        // The iterator is used because scopes are removed while they are walked.
        Iterator<ScopeBuilder.DimensionScopeInfo> iterator = scopeBuilder.getScopes().iterator();
        while (iterator.hasNext()) {
            ScopeBuilder.DimensionScopeInfo scope = iterator.next();
            // Protected dimensions stay even when empty, so an empty account or user-defined scope
            // still applies as a filter.
            if (!(setMergeDimNumberSet.contains(scope.getDimNum()))
                    && !allUserDefineDimNumList.contains(scope.getDimNum())) {
                int scopeCount = scope.getScope().length;
                if (scopeCount == 0) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 根据模型获取模型的所有维度编码
     * 
     * @param modelId 模型Id
     * @return 模型的所有Dim的Number
     */
    private Set<String> getAllDimNumberByModel(long modelId) {
        Pair<Map<Long, String>, Map<String, Long>> modelDimIDAndNumberMapPair = MemberReader.getModelDimIDAndNumberMap(modelId);
        Map<Long, String> idToNumberMap = modelDimIDAndNumberMapPair.p1;

        // Copies the dimension numbers into a new set, so the caller can read it without touching
        // the mapping that was returned.
        return new HashSet<>(idToNumberMap.values());
    }

    /**
     * 判断是否存在过滤掉的不合并成员 存在返回 true 不存在 false
     * 
     * @param modelNumber 模型number
     * @param dimNumber 过滤成员的维度number
     */
    private boolean checkDimExistNoMergeMember(String modelNumber, String dimNumber) {
        // Returns true when at least one member of the dimension is marked as not merged for
        // all-in-one merges.
        List<String> noMergeMembers = MergeControlHelper.getNoMergeMembersForAllInOneMerge(modelNumber, dimNumber);
        return !noMergeMembers.isEmpty();
    }

    protected abstract ScopeBuilder genRunScriptScope();

    protected PairList<String, String> getAggDims(String modelNumber) {
        // The process member depends on the node: leaf orgs aggregate into EJE, and non-leaf orgs
        // use EJE in a consolidation run and CT otherwise.
        PairList<String, String> aggDims = getNormalAggDims(true, modelNumber);
        if (orgNode.isLeaf()) {
            aggDims.addPair(PresetConstant.PROCESS_DIM, "EJE");
        } else {
            aggDims.addPair(PresetConstant.PROCESS_DIM, _ctx.isCsl() ? "EJE" : "CT");
        }
        return aggDims;
    }

    /**
     * 按单元流程执行调整抵消规则
     */
    protected void executeAdjAndElimBizRule() {
        // The rules come from the model's unit process and run against the parent currency.
        executeBizRule(MergeControlHelper.getUnitProcess(_ctx.getModel().getId()), orgNode.getPC());
    }

    /**
     * 根据流程状态和计算状态判断是否执行
     */
    private boolean willExecByStatus(boolean isEC, boolean isSkipExec) {
        boolean isFlowNeed;
        boolean isCalcNeed;
        // The EC side checks flow and calculate status, and the PC side checks PC flow and convert
        // status.
        if (isEC) {
            isFlowNeed = status.getFlow().isNeeded();
            isCalcNeed = status.getCalculate().isNeeded();
        } else {
            isFlowNeed = status.getPcFlow().isNeeded();
            isCalcNeed = status.getConvert().isNeeded();
        }
        logger.info(String.format("org[%s] willExecByStatus params: isEC=%s,isFlowNeed=%s,isCalcNeed=%s,isSkipExec=%s", orgNode.getNumber(), isEC, isFlowNeed, isCalcNeed, isSkipExec));
        // Outcomes: flow needed and calc needed gives true; flow needed but calc not needed gives
        // the inverse of isSkipExec; flow not needed gives false, whatever the skip switch says.
        if (isFlowNeed) {// 待上报的，执行
            // 已计算的强制重算，执行
            if (isCalcNeed) {
                return true;
            }
            return !isSkipExec;
        }
        return false;
    }

    private String buildVParameter(PairList<String, String> p) {
        StringBuilder str = new StringBuilder();
        str.append("v('");
        // Produces v('dim@member,dim@member'). The trailing comma is removed, which works because
        // buildV never yields an empty pair list.
        p.forEach(e -> str.append(String.format("%s%s%s,", e.p1, "@", e.p2)));
        str.deleteCharAt(str.length() - 1);
        str.append("')");
        return str.toString();
    }

    private void executeConvert() {
        // 顶级节点不折算
        int level = 2;
        // Nodes at level 1 or 2 are not converted, and their convert status is not changed.
        if (orgNode.getLevel() <= level) {
            logger.info(String.format(ResManager.loadKDString("组织[%s]顶级节点不折算","AbstractCslExecuteService_14","fi-bcm-business",new Object[]{}), orgNode.getNumber()));
            return;
        }

        // 相同币别的不折算
        if (orgNode.getEC().equals(orgNode.getPC())) {
            logger.info(String.format(ResManager.loadKDString("组织[%s]相同币别不折算","AbstractCslExecuteService_15","fi-bcm-business",new Object[]{}), orgNode.getNumber()));
            return;
        }

        // Z is set before the conversion path is loaded. A failure in getting the path throws out
        // of this method without C or E being set.
        updateConvertStatus("Z", true);

        BaseData baseData = new BaseData(_ctx.getModel().getId(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
        // 根据组织得到折算路径
        PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath(baseData, SimpleVo.newOne(_ctx.getOrg()));
        // The paths are stored on the context, so other steps that read getNowPaths see the path
        // used here.
        _ctx.setNowPaths(cvtPaths.toList());

        try {
            // 如果不存在路径，执行规则
            if (CollectionUtils.isEmpty(cvtPaths.toList())) {
                logger.info(String.format(ResManager.loadKDString("组织[%s]合并不存在折算路径，只执行规则","AbstractCslExecuteService_17","fi-bcm-business",new Object[]{}), orgNode.getNumber()));
                getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), orgNode.getPC());
            } else { // 执行折算
                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                // When template ids are given, conversion runs once per template and the error
                // messages of every run are added up. Otherwise one untemplated conversion runs,
                // using the force-exec flag.
                if (CollectionUtils.isNotEmpty(_ctx.getTempids())) {
                    for (Long l : _ctx.getTempids()) {
                        long tmplId = l.longValue();
                        Set<String> msg = ConvertServiceHelper.convertByPath(tmplId, cvtPaths.toList(), model, entity, fy, period, scenario);
                        _ctx.appendErrorMsg(msg);
                    }
                } else {
                    Set<String> msg = ConvertServiceHelper.convertByPath(cvtPaths.toList(), model, entity, fy, period, scenario, false, _ctx.isForceExec());
                    _ctx.appendErrorMsg(msg);
                }
            }

            // C is set only after every conversion run returns; error messages collected on the
            // context do not change the status.
            updateConvertStatus("C", false);

        } catch (Exception e) {
            collectLog(e);
            logger.error(e.getMessage(), e);
            updateConvertStatus("E", false);
        }
    }

    /**
     * 包括平衡数和校验
     */
    private void checkUp() {
        // 完成进度的单位 进行校验
        if (logCollector.length() == 0) {
            // 是否取消进度
            if (!AbortThreadHelper.isAbortMergerProcess(_ctx.getProgressId())) {
                ThreadPoolService.runInThreadForMergeChk(() -> {
                    // 进度完成 开启平衡数检查
                    FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
                    // A CheckUp progress record is saved first, and its id is passed to the check
                    // so that results link to it.
                    DynamicObject obj = MergeControlService.getInstance().saveProgressInfo(fixedItem, _ctx.getOrg().getId(), MergeTaskTypeEnum.CheckUp.getCode(), true, _ctx.isMergeAll());
                    MergeControlService.getInstance().checkUpChk(fixedItem, _ctx.getOrg(), obj.getLong("id"), true, "0", _ctx.isMergeAll());
                });
            }
        }
    }

    protected void generateDataOfCurrPeriodOrYDT() {
        // EC current-period and year-to-date data are generated whenever an EC exists and the EC
        // flow is needed.
        if (orgNode.getEC() != null && status.getFlow().isNeeded()) { //归集本币现期数、本币年初至当期数
            ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(
                    SimpleItem.toPair(_ctx.getModel()),
                    SimpleItem.toPair(_ctx.getOrg()),
                    SimpleItem.toPair(_ctx.getFy()),
                    SimpleItem.toPair(_ctx.getPeriod()),
                    SimpleItem.toPair(_ctx.getScenario()),
                    Pair.onePair(null, orgNode.getEC()),
                    false);
        }
        // PC data are generated only when isPeriodOrYDT is on, the currencies differ, the PC flow
        // is needed and the org is set to auto-convert.
        if (ConfigServiceHelper.getBoolParam(_ctx.getModel().getId(), "isPeriodOrYDT") && orgNode.getPC() != null
                // 不同币别
                && !orgNode.getEC().equals(orgNode.getPC())
                && status.getPcFlow().isNeeded()) {

            // 组织是否自动折算
            BaseData baseData = new BaseData(_ctx.getModel().getId(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
            boolean isAutoConvert = ExchangeQueryHelper.getAutoConvertByOrg(baseData, SimpleVo.newOne(_ctx.getOrg()));
            if (isAutoConvert) {
                ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(
                        SimpleItem.toPair(_ctx.getModel()),
                        SimpleItem.toPair(_ctx.getOrg()),
                        SimpleItem.toPair(_ctx.getFy()),
                        SimpleItem.toPair(_ctx.getPeriod()),
                        SimpleItem.toPair(_ctx.getScenario()),
                        Pair.onePair(null, orgNode.getPC()),
                        false);
            }
        }
    }

    private void updateCalculateStatus(String status, boolean isBegin) {
        // EC status is written only when needUpdateCalStatus allows it; PC status has no such
        // check.
        if (ecData != null && needUpdateCalStatus()) {
            ecData.set("calculatestatus", status);
            // A start clears the end time, so a record that is running never shows an old end
            // time.
            if (isBegin) {
                ecData.set("begintime", TimeServiceHelper.now());
                ecData.set("endtime", null);
            } else {
                ecData.set("endtime", TimeServiceHelper.now());
            }
            ecData.set("progressid", _ctx.getProgressId());
        }
    }

    private void updateConvertStatus(String status, boolean isBegin) {
        if (pcData != null) {
            pcData.set("calculatestatus", status);
            if (isBegin) {
                pcData.set("begintime", TimeServiceHelper.now());
                pcData.set("endtime", null);
            } else {
                pcData.set("endtime", TimeServiceHelper.now());
            }
            pcData.set("progressid", _ctx.getProgressId());
        }
    }

    /**
     * Used for skipped orgs: only the status and progress id are set, and begin and end times stay
     * as they were.
     */
    private void updateStatusWhenSkill(String status) {
        if (ecData != null && needUpdateCalStatus()) {
            ecData.set("calculatestatus", status);
            ecData.set("progressid", _ctx.getProgressId());
        }
        if (pcData != null) {
            pcData.set("calculatestatus", status);
            pcData.set("progressid", _ctx.getProgressId());
        }
    }

    private void updateMergeControlData() {
        List<DynamicObject> updateList = new ArrayList<>(2);
        if (ecData != null) {
            updateList.add(ecData);
        }
        if (pcData != null) {
            updateList.add(pcData);
        }
        if (!updateList.isEmpty()) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Unlike the other status setters, this one saves at once, while wait4Processing still holds
     * its lock, so other orgs polling the control table see this org as running.
     */
    private void updateCalculateStatusForSameControl() {
        if (ecData != null) {
            List<DynamicObject> updateList = new ArrayList<>(2);
            ecData.set("calculatestatus", "Z");
            ecData.set("begintime", TimeServiceHelper.now());
            ecData.set("endtime", null);
            ecData.set("progressid", _ctx.getProgressId());
            updateList.add(ecData);
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 合并拓展维折算
     */
    protected void doExtDimensionDataConvert() {
        long modelId = _ctx.getModel().getId();
        boolean isConvertExtend = ConfigServiceHelper.getBoolParam(modelId, "isConvertExtend");
        // Extended-dimension conversion runs only when the model enables it and an extended
        // dimension exists. A failure is collected as a log entry and not thrown.
        if (isConvertExtend && isExistExtDimension) {
            ResultBox resultBox = ExtConvertServiceHelper.convertExtModelsForMerge(_ctx);
            if (resultBox.isNotSuccess()) {
                String errorExtMsg = String.format(ResManager.loadKDString("组织[%s]合并执行拓展维折算异常:","AbstractCslExecuteService_16","fi-bcm-business",new Object[]{}), orgNode.getNumber());
                collectLog(new BcmTransferException(errorExtMsg + resultBox.getMessageText()));
            }
        }
    }

    /**
     * 处理组织之间的优先层级顺序
     * <li>等待直接上级、本级、直接下级组织处理完成再进行</li>
     **/
    private void wait4Processing() {
        long modelId = _ctx.getModel().getId();
        long scenarioId = _ctx.getScenario().getId();
        long fyId = _ctx.getFy().getId();
        long periodId = _ctx.getPeriod().getId();
        long entryOrgId = _ctx.getEntryOrgId();
        long orgId = _ctx.getOrg().getId();
        long progressId = _ctx.getProgressId();
        String orgNumber = _ctx.getOrg().getNumber();

        // 获取分享组织, 如果不在分享组织内 不进行后续操作
        Set<String> allShareNumbers = MergeControlHelper.getAllShareNumbers(modelId, entryOrgId, scenarioId, fyId, periodId);
        // Orgs outside the entry org's share set skip the waiting step completely.
        if (!allShareNumbers.contains(orgNumber)) return;

        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        // The parent of every shared copy counts as a neighbour. The org, those parents and its
        // direct children make up the set to wait on.
        List<IDNumberTreeNode> shareNodes = org.getBaseTreeNode().getShareNodes();
        shareNodes.add(org.getBaseTreeNode());
        Set<String> parentNumbers = shareNodes.stream().map(o -> {
            return ((IDNumberTreeNode) o.getParent()).getNumber();
        }).collect(Collectors.toSet());
        Set<String> childrenNumbers = org.getChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
        Set<String> allNumbers = new HashSet<>(16);
        allNumbers.add(orgNumber);
        allNumbers.addAll(parentNumbers);
        allNumbers.addAll(childrenNumbers);

        // 轮询控制表中相关组织的状态，直到都不在处理中
        int maxTimes = 50;
        long millis = 10000L;
        // i is incremented in the loop test, so the body runs 50 times with i from 1 to 50. Each
        // round can take up to 10 seconds for the lock plus a 10-second sleep.
        for (int i = 0; i++ < maxTimes; ) {
            // 判断进度是否被取消 如果取消则直接跳出
            boolean isAbort = AbortThreadHelper.isAbortMergerProcess(progressId);
            // An aborted progress ends the wait at once, and the merge then goes ahead.
            if (isAbort) return;

            Set<String> onNumbers = new HashSet<>(16);
            // 判断集合内是否存在数据处于正在执行状态中
            try (DLock lock = DLock.create("MergeControlWait4Processing-" + progressId + modelId + scenarioId + fyId + periodId +
                    orgNumber)) {
                if (lock.tryLock(millis)) {
                    try {
                        // 批量读取处理中的组织(过滤progressId相等的)，如果不存在，则更改为正在处理并结束等待
                        onNumbers = MergeControlHelper.batchGetMcDataInProgress(modelId, scenarioId, fyId, periodId, allNumbers, progressId);
                        if (onNumbers.isEmpty()) {
                            // 更新计算状态 为正在合并
                            updateCalculateStatusForSameControl();
                            return;
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
            // Also runs when the lock could not be taken, in which case the set is empty. After
            // the last round the method returns without any error.
            String msg = String.format("Org [%s-%d] waiting for [%s] has on processing %d times", orgNumber, orgNode.getId(), Joiner.on(",").join(onNumbers), i);
            AppCacheServiceHelper.put(packCacheKey(orgNumber), "\n###############" + msg + "##############\n");
            logger.info(msg);
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                logger.error(e);
            }
        }
    }


    protected void saveOrgCacheByCalc() {
        // Records in the merge control service cache that this org's calculation is done for the
        // progress.
        MergeControlService.getInstance().saveOrgCacheByCalc(_ctx.getProgressId(), _ctx.getOrg().getNumber(), _ctx.getModel().getId());
    }

    private void sendMessageByCalc() {
        MergeControlService.getInstance().sendMessageByCalc(_ctx.getProgressId(), _ctx.getEntryOrgId(), FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod()));
    }
    
    /**
     * 是否需要更新计算状态
     */
    protected boolean needUpdateCalStatus() {
        //isEntryCtx 入口上下文计算
        return _ctx.isMergeAll() || (!_ctx.isMergeAll() && _ctx.isEntryCtx());
    }

}
