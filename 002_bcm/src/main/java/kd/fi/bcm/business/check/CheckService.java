package kd.fi.bcm.business.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.executor.CheckExecutorFactory;
import kd.fi.bcm.business.check.executor.ICheckExecutor;
import kd.fi.bcm.business.check.executor.InterCheckExecutor;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.ProcessUtils;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.ObjectUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps state between phases: rs and chain are set in beforeExecute and read in doExecute. The
 * phases of one run must therefore be called on the same instance and in order. Every phase
 * returns at once when the context is not available.
 */
public class CheckService implements ICheckService {
    // 上下文
    protected ICheckContext ctx;
    // 检查执行器
    private List<ICheckExecutor> chain;
    // BCM多维库返回的结果集
    private IMDResultSet rs;
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());
    
    /**
     * Only the context is stored here; chain and rs stay null until beforeExecute fills them.
     */
    public CheckService(ICheckContext ctx) {
        this.ctx = ctx;
    }
    
    /**
     * Calls the three phases in a fixed order. Each phase checks ctx.isAvailable itself, so an
     * unavailable context still passes through here and only logs.
     */
    @Override
    public void execute() {
        // mark
        log.startWatch();
        ctx.getCheckParam().stepCount();
        // 数据准备
        beforeExecute();
        // mark
        ctx.getCheckParam().stepCount();
        // rs is still null when beforeExecute returned early on an unavailable context, so the
        // count falls back to 0 instead of dereferencing it.
        log.info(String.format("组织%s对账，多维库查询出来的对账数据有%s条，准备数据耗时。", ctx.getCheckParam().getEntity().p2,
                rs != null ? rs.getFetchSize() : 0));
        // 执行对账校验和持久化
        doExecute();
        // mark
        ctx.getCheckParam().stepCount();
        log.info(String.format("组织%s对账，对账耗时。", ctx.getCheckParam().getEntity().p2));
        // 数据后处理
        afterExecute();
        log.info(String.format("组织%s对账，对账后处理耗时。", ctx.getCheckParam().getEntity().p2));
        // mark
        log.infoEnd(String.format("组织%s对账，execute方法共耗时。", ctx.getCheckParam().getEntity().p2));
        ctx.getCheckParam().stepCount();
    }
    
    @Override
    public void beforeExecute() {
        // Leaves chain and rs unset. doExecute then also returns at once, because it checks the
        // same flag.
        if (!ctx.isAvailable()) {
            return;
        }
        // 数据准备
        prepareData();
        if (rs.isEmpty()) {
            log.warn("多维库中查询出来的对账数据为空，不进行对账。");
            return;
        }
        // 初始化执行器链条
        chain = new ArrayList<>(5);
        ctx.getCheckTmplMap().forEach((k, v) -> {
            chain.add(CheckExecutorFactory.getExecutor(ctx, ElimTypeEnum.getEnum(k)));
        });
        // 提前初始化自动对账要用到的数据
        this.initCommonParent(ctx, rs);
    }
    
    /**
     * 准备数据
     */
    private void prepareData() {
        // 若包含抵消分录，执行调整规则
        doExecuteADJRule();
        // 执行折算
        doConvert();
        // 从多维库中查询出需要对账的数据集
        this.rs = this.queryCheckData(ctx, ctx.isIncludeADJ() ? "TARPT" : "Rpt");
        // 开启了配置项时，才需要查rptdata数据
        if (ctx.isIncludeADJ() && ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "isSupportCheckADJRule")) {
            // The main set uses the TARPT process when adjustments are included and Rpt otherwise.
            // An extra Rpt-only set is kept under the "rptdata" property only when the model flag
            // is on, so readers of that property must allow for it being absent.
            ctx.putProperty("rptdata", queryCheckData(ctx, "Rpt"));
        }
    }
    
    /**
     * Runs the ADJ business rule for every non-leaf organisation that is not yet submitted. It
     * does this only when adjustments are included, non-leaf organisations exist and the model's
     * config flag is on. Submission status is fetched in one batch call beforehand, not once per
     * organisation.
     */
    private void doExecuteADJRule() {
        // 是否包含抵消分录
        if (!ctx.isIncludeADJ() || CollectionUtils.isEmpty(ctx.getUnLeafEntityIds())) return;
        // 是否开启了配置项
        if (!ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "isSupportCheckADJRule")) return;
        // 非末级组织中，未提交的组织需要重新执行调整规则
        Map<String, Boolean> orgStatus =
                AllInOneUtils.isSubmittedBatch(ctx.getModel().p1, ctx.getUnLeafEntitySet(), ctx.getCheckParam().getScene().p1,
                        ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1);
        // Each non-leaf id is resolved to its member number, because the batch status map is keyed
        // by number, not id.
        for (Long id : ctx.getUnLeafEntityIds()) {
            IDNumberTreeNode member = MemberReader.findMemberById(ctx.getModel().p1, "bcm_entitymembertree", id);
            // An organisation missing from the status map counts as not submitted, because the
            // default is FALSE, so its rule is still run.
            if (orgStatus.getOrDefault(member.getNumber(), Boolean.FALSE)) continue;
            
            // A fresh builder and org node are made per organisation. Only direct children are
            // added, and they give the parent-child pairs that the multi-organisation rule runs
            // over.
            OrgBuilder build = OrgBuilder.build(ctx.getModel().p1, ctx.getCheckParam().getScene().p1, ctx.getCheckParam().getYear().p1,
                    ctx.getCheckParam().getPeriod().p1);
            OrgNode orgNode = build.genOrgNode(id);
            build.extendDirectChildren(orgNode);
            // A new BizRuleExecuteService is built per organisation from the current context's
            // model, entity, year, period and scene.
            getBizRuleExecuteService().executeMultiOrgRule(Collections.singletonList("ADJ"), orgNode.getEC(),
                    orgNode.getMergeChildrenRelaWithParentPair());
        }
    }
    
    /**
     * Converts raw data into the currency of each counterpart pair's common parent, or into the
     * requested currency, before the reconciliation query runs. A first pass over Rpt data (plus
     * ADJ and TADJ data when adjustments are included) finds target currencies. A second pass
     * creates deduplicated conversion tasks and runs them in parallel. For ADJ rows, TADJ is then
     * cleared and copied from ADJ per target currency.
     */
    private void doConvert() {
        // <折后币别，折前数据的组织>
        Multimap<String, String> adjOrgs = HashMultimap.create();
        // ############### START 取出币别 #############
        Set<String> allOrgs = Sets.newHashSetWithExpectedSize(16);
        // Maps the own-side organisation (MyCompany when supported, else Entity, with any parent
        // prefix stripped) to the counterpart members it trades with.
        HashMultimap<String, String> abMap = HashMultimap.create();
        // 从原始数据中找出需要折算的数据
        final IMDResultSet rs = this.queryRawData(ctx);
        while (rs.next()) {
            String e = rs.getString(PresetConstant.ENTITY_DIM);
            String mc = ctx.isSpptMyCompany() ? rs.getString(PresetConstant.MYCOMPANY_DIM) : null;
            String ic = rs.getString(PresetConstant.INTERNALCOMPANY_DIM);
            allOrgs.add(e);
            allOrgs.add(mc);
            allOrgs.add(ic);
            // Preset InternalCompany members such as totals and none are skipped, since they have
            // no common parent to convert into. A null member passes this test.
            if (this.isNotPresetICMember(ic)) {
                String abOrg = ctx.isSpptMyCompany() ? mc : e;
                // Composite members have the form parent_child, and only the part after the first
                // underscore is kept. For example "P01_C01" becomes "C01", and "A_B_C" becomes
                // "B".
                if (abOrg != null && abOrg.contains("_")) {
                    abOrg = abOrg.split("_")[1];
                }
                abMap.put(abOrg, ic);
            }
        }
        QFilter modelQf = new QFilter("model", "=", ctx.getModel().p1);
        // Composite members are split into both halves, so the currencies of both the parent and
        // the child are loaded.
        QFilter numberQf = new QFilter("number", "in", this.transVirtrual2RealEntity(allOrgs));
        // Members with shared storage are excluded from the currency lookup.
        QFilter storageQf = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObjectCollection orgs =
                OrgCurrencyServiceHelper.getOrgsCurrency(new QFilter[] {modelQf, numberQf, storageQf}, ctx.getCheckParam().getYear().p1,
                        ctx.getCheckParam().getPeriod().p1);
        // orgNum -> [orgId, currencyNumber]
        Map<String, Pair<Long, String>> currencyMap = new HashMap<>(orgs.size());
        // currencyMap goes from organisation number to a pair of its id and currency number. If a
        // number appears twice, the last row wins.
        orgs.forEach(dy -> currencyMap.put(dy.getString("number"),
                Pair.onePair(dy.getLong("id"), dy.getString("currency.number"))));
        // ************************************
        // 处理ICEntity,ICOEntity,ICTotal,ICNone的情况
        // ************************************
        // 本方与对方的共同上级组织
        HashMultimap<String, String> theSameParentOrgMap = HashMultimap.create();
        // Maps each own-side organisation to the set of target currencies. There can be several,
        // one for each distinct common parent it shares with its counterparts.
        HashMultimap<String, String> org2CurrencyMap = HashMultimap.create();
        Set<String> abOrgs = new HashSet<>(16);
        abOrgs.addAll(abMap.keySet());
        abOrgs.addAll(abMap.values());
        // 右边是长编码的组合
        HashMultimap<String, String> orgNumMapLongNum = CheckingDataHandler.queryEntiyLongNumber(abOrgs, ctx);
        // 下面这个循环就是找长编码有相同的
        abMap.asMap().entrySet().forEach(e -> orgNumMapLongNum.get(e.getKey()).forEach(myCompLongNum -> e.getValue().forEach(interCompNum -> {
            orgNumMapLongNum.get(interCompNum).forEach(interCompLongNum -> {
                String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(myCompLongNum, interCompLongNum);
                theSameParentOrgMap.put(e.getKey(), theSameParentLongNum);
            });
        })));
        // When no common parent is found, org2CurrencyMap stays empty. Every lookup below then
        // returns an empty set and no conversion task is created.
        if (!theSameParentOrgMap.isEmpty()) {
            // 取共同上级组织的币别，作为折算的目标币别
            Map<String, String> orgLongNum2CurrencyMap =
                    CheckingDataHandler.queryEntityCurrencyByLongNum(theSameParentOrgMap.values(), ctx.getModel().p1,
                            ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1);
            theSameParentOrgMap.forEach((k, v) -> {
                // A currency given in the check parameters overrides the common parent's currency
                // for every organisation.
                if (ctx.getCheckParam().getCurrency() != null) {
                    org2CurrencyMap.put(k, ctx.getCheckParam().getCurrency().p2);
                } else {
                    org2CurrencyMap.put(k, orgLongNum2CurrencyMap.get(v));
                }
            });
        }
        // ################ END 取出币别 #################
        
        Set<String> msgs = new HashSet<>();
        // Holds the task keys already scheduled, so each entity, currency pair and process is
        // converted only once even when many rows share it.
        Set<String> cvtSet = new HashSet<>();
        // Rewinds the raw result set for the second pass. The first pass left the cursor past the
        // last row.
        rs.beforeFirst();
        List<Callable<Set<String>>> tasks = new ArrayList<>();
        // 为了多线程进行折算，需要建立查询数据和去重
        while (rs.next()) {
            String entity = rs.getString(PresetConstant.ENTITY_DIM);
            String mc = ctx.isSpptMyCompany() ? rs.getString(PresetConstant.MYCOMPANY_DIM) : null;
            String process = rs.getString(PresetConstant.PROCESS_DIM);
            // TADJ rows are handled exactly like ADJ rows from here on, including the key and the
            // process passed to conversion.
            if ("TADJ".equals(process)) {
                process = "ADJ";
            }
            String inputCurrency;
            // 折后的币别
            Set<String> transCurrencies;
            
            // ###### START matchCurrencys #######
            if ("ADJ".equals(process)) {
                // ADJ entities are composites: the parent part gives the input currency, and the
                // child (or MyCompany when supported) picks the target currencies. For "P01_C01"
                // the input is P01's currency, and the targets are those recorded for C01.
                String[] e = entity.split("_");
                if (!currencyMap.containsKey(e[0])) {
                    // The bare root member "Entity" has no currency and is skipped quietly. Any
                    // other member without a currency stops the whole run with a
                    // currency-effective-date error.
                    if ("Entity".equals(e[0])) {
                        continue;
                    }
                    throw new KDBizException(String.format(ResManager.loadKDString("操作失败，请检查组织成员 %s 的币别生效日期。", "CheckService_3", "fi-bcm-business",
                            new Object[0]), e[0]));
                }
                inputCurrency = currencyMap.get(e[0]).p2;// 折前币别
                // HashMultimap.get returns an empty set for an unknown key, so an organisation
                // with no target currency simply creates no task.
                transCurrencies = org2CurrencyMap.get(mc != null ? mc : e[1]);// 折后币别
                entity = e[1];
            } else {
                if (!currencyMap.containsKey(entity)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("操作失败，请检查组织成员 %s 的币别生效日期。", "CheckService_3", "fi-bcm-business",
                            new Object[0]), entity));
                }
                inputCurrency = currencyMap.get(entity).p2;
                transCurrencies = org2CurrencyMap.get(mc != null ? mc : entity);
            }
            // ###### END matchCurrencys #######
            
            for (String cvtCurrency : transCurrencies) {
                // The raw, possibly composite, entity is recorded per target currency for the
                // later TADJ clear and copy. This happens before the same-currency skip, so ADJ
                // rows already in the target currency are still copied.
                String originalEntity = rs.getString(PresetConstant.ENTITY_DIM);
                if ("ADJ".equals(process)) {
                    adjOrgs.put(cvtCurrency, originalEntity);
                }
                // No conversion is needed when the input currency already equals the target.
                if (inputCurrency.equals(cvtCurrency)) continue;
                String org2 = rs.getString(PresetConstant.ENTITY_DIM);
                // The task key joins entity, input currency, target currency and process, for
                // example "C01&CNY&USD&Rpt".
                String key = String.format("%s&%s&%s&%s", org2, inputCurrency, cvtCurrency, process);
                if (cvtSet.add(key)) {
                    // A separate local copy is needed so the lambda captures an effectively final
                    // value.
                    String cvtProcess = process;
                    tasks.add(() -> {
                        // Each task returns a set of error messages, and an empty set means
                        // success.
                        return ConvertServiceHelper.convert4ProcessSpilt(ctx.getModel().p1,
                                ctx.getCheckParam().getScene().p2, ctx.getCheckParam().getYear().p2,
                                ctx.getCheckParam().getPeriod().p2, org2, cvtProcess, cvtCurrency, false);
                    });
                }
            }
        }
        
        if (tasks.size() > 0) {
            // Waits for every conversion task to finish before going on, and collects their
            // message sets in one list.
            List<Set<String>> results = ThreadPoolService.runInWaiting4Thread(tasks.toArray(new Callable[0]));
            results.forEach(r -> msgs.addAll(r));
        }
        if (msgs.size() > 0) {
            // All messages are joined with ";" into one exception. The TADJ clear and copy below
            // then does not run.
            throw new KDBizException(new ErrorCode("inner_chk_101", String.join(";", msgs)));
        }
        if (!adjOrgs.isEmpty()) {
            // For each target currency, the entities collected for it are cleared first and copied
            // second, within the same currency scope.
            adjOrgs.keySet().forEach(currency -> {
                // 先清空，再拷贝
                this.clearTAdj(adjOrgs.get(currency), currency);
                this.copyTAdj(adjOrgs.get(currency), currency);
            });
        }
    }
    
    /**
     * Splits every composite into both of its halves and keeps plain members as they are. For
     * example {"P01_C01", "C02", null} gives {"P01", "C01", "C02", null}.
     */
    private Set<String> transVirtrual2RealEntity(Set<String> orgs) {
        Set<String> newOrgs = new HashSet<>(orgs.size());
        // 去重
        for (String o : orgs) {
            if (o != null && o.contains("_")) {
                String[] org = o.split("_");
                newOrgs.add(org[0]);
                newOrgs.add(org[1]);
            } else {
                newOrgs.add(o);
            }
        }
        return newOrgs;
    }
    
    /**
     * Returns true only for a member that is none of the five preset InternalCompany members. A
     * null member also returns true.
     */
    private boolean isNotPresetICMember(String ic) {
        return !"ICEntity".equals(ic)//
                && !"ICOEntity".equals(ic)//
                && !"ICTotal".equals(ic)//
                && !"ICNone".equals(ic)//
                && !"InternalCompany".equals(ic);//
    }
    
    /**
     * Writes change logs with no difference mode. The description is therefore the auto-confirm
     * text, or the smart-merge text when the execute type is "1".
     */
    @Override
    public void afterExecute() {
        if (!ctx.isAvailable()) {
            return;
        }
        
        // 数据变更日志记录
        this.dealAdjustDataChangeLog(null);
    }
    
    /**
     * Records the repeat key of a check record that is not auto-eliminated, so doSave can skip new
     * records that duplicate it. Rows whose debit and credit are both zero are ignored. When two
     * rows give the same key, the later id replaces the earlier one, which is harmless because
     * only the key is used.
     */
    private void generateRetainRecs(DynamicObject dy, Map<String, Long> retainRecs) {
        BigDecimal value1 = dy.getBigDecimal("entryentity.entrydebit");
        BigDecimal value2 = dy.getBigDecimal("entryentity.entrycredit");
        if (BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0) {
            return;
        }
        // Uses the same field order as the entry-based overload, so keys from stored rows and from
        // new records can be compared directly.
        String key = this.getRepeatKey(dy.getString("currency.number"), //
                dy.getString("entryentity.entryorg.number"), //
                dy.getString("entryentity.entrymycompany.number"), //
                dy.getString("entryentity.entrycompany.number"), //
                dy.getString("checktmpl.number"), //
                dy.getString("entryentity.entrydebitaccout.number"), //
                dy.getString("entryentity.entrycreditaccout.number"));
        retainRecs.put(key, dy.getLong("id"));
    }
    
    /**
     * 币别+组织+本方单位+对方单位+校验模板编码+借方科目+贷方科目
     */
    private String getRepeatKey(CheckRecord.Entry entry, String checkTmplNum, Long currencyId) {
        // Resolves ids to member numbers through the member cache. A missing or zero MyCompany id
        // becomes "", which the string overload also produces for a null number. Other null or
        // zero ids become the text "null" in both overloads.
        return getRepeatKey(
                this.getCacheNumberById(this.ctx, PresetConstant.CURRENCY_DIM, currencyId),
                this.getCacheNumberById(this.ctx, PresetConstant.ENTITY_DIM, entry.getEntryorg()),
                (entry.getEntrymycompany() == null || entry.getEntrymycompany() == 0) ? "" : this.getCacheNumberById(this.ctx, PresetConstant.MYCOMPANY_DIM, entry.getEntrymycompany()),
                this.getCacheNumberById(this.ctx, PresetConstant.INTERNALCOMPANY_DIM, entry.getEntrycompany()),
                checkTmplNum,
                this.getCacheNumberById(this.ctx, PresetConstant.ACCOUNT_DIM, entry.getEntrydebitaccout()),
                this.getCacheNumberById(this.ctx, PresetConstant.ACCOUNT_DIM, entry.getEntrycreditaccout()));
    }
    
    /**
     * 币别+组织+本方单位+对方单位+校验模板编码+借方科目+贷方科目
     */
    private String getRepeatKey(String currency, String org1, String myCompany, String icCompany, String checkTmpl,
                                String debit, String credit) {
        // For example CNY, C01, no MyCompany, C02, T001, 1122 and 2202 give
        // "CNY#C01##C02#T001#1122#2202#".
        return currency + '#' + org1 + '#' + (StringUtils.isEmpty(myCompany) ? "" : myCompany) + '#' + icCompany + '#' + checkTmpl
                + '#' + debit + '#' + credit + '#';
    }
    
    private void doExecute() {
        if (!ctx.isAvailable()) {
            return;
        }
        // 对账结果集
        List<CheckRecord> recs = new ArrayList<>(10);
        if (chain != null) {
            // Executors that return null add nothing. Results are appended in chain order.
            chain.forEach(e -> {
                List<CheckRecord> results = e.check(rs);
                if (results != null) {
                    recs.addAll(results);
                }
            });
        }
        
        // mark
        ctx.getCheckParam().stepCount();
        
        // The lock key is built from the model, scene, year, period and entity numbers, so runs
        // for other organisations or periods do not block each other.
        String lockKey = getLockKey(ctx);
        try (DLock lock = DLock.create(lockKey);) {
            // 单体不加锁，合并对账需要加锁
            if (ctx.isCompany() || lock.tryLock(10 * 1000)) {
                // Delete and save share one transaction, so a failure while saving also restores
                // the deleted records.
                try (TXHandle tx = TX.required("saveCheckRecord")) {
                    try {
                        // 清理
                        this.doDelete(ctx);
                        // mark
                        ctx.getCheckParam().stepCount();
                        // 保存
                        this.doSaveBatch(ctx, recs);
                    } catch (Throwable t) {
                        // 回滚
                        tx.markRollback();
                        // 记录日志
                        log.error("--doExecute--:\n" + ThrowableHelper.toString(t));
                        // 定制错误信息
                        String errMsg = t instanceof KDBizException ? t.getMessage() : ThrowableHelper.toString(t);
                        // A business exception keeps its own message, and any other error is
                        // reported with its full stack text.
                        throw new KDBizException(t, new ErrorCode(StringUtils.EMPTY, errMsg));
                    }
                }
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”正在进行对账，请稍后重试。", "CheckService_2", "fi-bcm-business", new Object[0]), ctx.getCheckParam().getEntity().p2));
            }
        }
    }
    
    /**
     * Groups records by entity id, elimination type number and template id, and saves each group
     * in slices of the configured group size. Elimination ids from all slices are collected and
     * synced to the multidimensional store once at the end. doSave builds one elimination head per
     * group key within a call, so in non-batch-diff mode a group of 250 records with a size of 100
     * gets up to three heads.
     */
    private void doSaveBatch(ICheckContext ctx, List<CheckRecord> recs) {
        // 有自动抵消校验记录
        if (recs == null || recs.isEmpty()) return;
        
        // 非本方单位模式下，上级合并单位且生成类型为对账调整后生成时，不保存
        if (!ctx.isSpptMyCompany() && ctx.getCsteUnLeafEntitySet().contains(ctx.getEntity().p2) && CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(ctx.getCheckParam().getCreateTypeEnum().value))
            return;
        
        Map<String, List<CheckRecord>> groupMap = recs.stream().collect(Collectors.groupingBy(
                r -> r.getEntityid() + "&" + ElimTypeEnum.getEnum(r.getElimType()).getNumber() + "&" + r.getTmpl().getId()));
        // 需要同步多维度数据库的抵消分录id
        Set<Long> elimPks = new HashSet<>(16);
        // doSave removes entries from its list with removeIf, so each slice is handed over as its
        // own ArrayList.
        groupMap.values().forEach(list ->
                // 按组织、校验类型和模版分组后分批保存
                BatchProcessHelper.batchConsume(
                        list,
                        ctx.getCheckJNGroupSize(),
                        subList -> doSave(ctx, new ArrayList<>(subList), elimPks)));
        
        // 数据同步多维度数据库
        this.doSycToMDD(elimPks);
    }
    
    
    /**
     * Builds one application log entry per deleted or added adjustment number, listing its group
     * numbers. The description is chosen in this order: "1" execute type first, then the
     * difference mode name, then the default auto-confirm text.
     */
    private void dealAdjustDataChangeLog(DiffModeEnum diffModeEnum) {
        String opName = ResManager.loadKDString("对账并抵销", "CheckService_4", "fi-bcm-business", new Object[] {});
        String opDesc = ResManager.loadKDString("自动确认", "CheckService_11", "fi-bcm-business", new Object[] {});
        if (diffModeEnum != null) {
            opDesc = diffModeEnum.getName();
        }
        if ("1".equals(ctx.getCheckExecuteType())) {
            opDesc = ResManager.loadKDString("智能合并", "CheckService_5", "fi-bcm-business", new Object[] {});
        }
        
        final String finalOpDesc = opDesc;
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Both maps are null when doDelete or doSave never stored them. The empty checks below
        // cover that case.
        Map<String, Set<String>> deletedDatas = (Map<String, Set<String>>) ctx.getProperty("deleted_AdjustDatas");
        Map<String, Set<String>> addedDatas = (Map<String, Set<String>>) ctx.getProperty("addeded_AdjustDatas");
        
        List<AppLogInfo> logList = new ArrayList<>(16);
        if (!CollectionUtils.isEmpty(deletedDatas)) {
            deletedDatas.forEach((adjustNum, m) -> {
                // Group numbers are joined with commas, so the set {"1", "2"} appears as "1,2"
                // next to its adjustment number.
                String opDescriotion = String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s 删除调整抵销分录数据：编码[%6$s]-分组号[%7$s]",
                                "CheckService_7", "fi-bcm-business", new Object[0]), ctx.getEntity().p2,
                        ctx.getCheckParam().getScene().p2, ctx.getCheckParam().getYear().p2,
                        ctx.getCheckParam().getPeriod().p2, finalOpDesc, adjustNum, String.join(",", m));
                AppLogInfo logInfo =
                        OperationLogUtil.buildLogInfo(opName, opDescriotion, ctx.getModel().p1,
                                "bcm_checkmainpage");
                logList.add(logInfo);
            });
        }
        if (!CollectionUtils.isEmpty(addedDatas)) {
            addedDatas.forEach((adjustNum, m) -> {
                String opDescriotion =
                        String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s 新增调整抵销分录数据：编码[%6$s]-分组号[%7$s]", "CheckService_8", "fi-bcm-business", new Object[] {}), ctx.getEntity().p2,
                                ctx.getCheckParam().getScene().p2, ctx.getCheckParam().getYear().p2, ctx.getCheckParam().getPeriod().p2, finalOpDesc,
                                adjustNum,
                                String.join(",", m));
                
                AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, ctx.getModel().p1, "bcm_checkmainpage");
                logList.add(logInfo);
            });
        }
        if (!CollectionUtils.isEmpty(logList)) {
            // Logs are written in batches of up to 1000 entries.
            BatchProcessHelper.batchConsume(logList, 1000, logService::addBatchLog);
        }
    }
    
    /**
     * Produces "fi/bcm/" followed by the model, scene, year, period and entity numbers separated
     * by dots. It uses numbers (p2), not ids.
     */
    private String getLockKey(ICheckContext ctx) {
        return new StringBuilder("fi/bcm/")//
                .append(ctx.getModel().p2)//
                .append(".")//
                .append(ctx.getCheckParam().getScene().p2)//
                .append(".")//
                .append(ctx.getCheckParam().getYear().p2)//
                .append(".")//
                .append(ctx.getCheckParam().getPeriod().p2)//
                .append(".")//
                .append(ctx.getCheckParam().getEntity().p2)//
                .toString();
    }
    
    /**
     * Only a concrete MDResultSet is scanned. The scan collects own-side and counterpart pairs,
     * plain organisation numbers, and the parent parts of composite members, then stores common
     * parents and currencies in ctx.
     */
    private void initCommonParent(ICheckContext ctx, IMDResultSet rs) {
        if (!(rs instanceof MDResultSet)) return;
        // mycompany -> ic
        Set<EntityKey> entityKey = new HashSet<>(rs.getFetchSize());
        // mycompany去重
        Set<String> mycompanies = new HashSet<>(rs.getFetchSize());
        // entity，去重
        Set<String> entities = new HashSet<>(rs.getFetchSize());
        Set<String> parentEntityNum = new HashSet<>(16);
        // The cursor is reset so the scan starts at the first row, whatever position the set was
        // left in.
        rs.beforeFirst();
        
        while (rs.next()) {
            // 本方公司
            String mycompany = rs.getRow().getString(ctx.isSpptMyCompany() ? PresetConstant.MYCOMPANY_DIM : PresetConstant.ENTITY_DIM);
            // 形如 上级组织_组织
            if (mycompany.contains("_")) {
                // For "P01_C01" the own side becomes C01, and P01 is remembered as a parent.
                String[] split = mycompany.split("_");
                mycompany = split[1];
                parentEntityNum.add(split[0]);
            }
            // 对方公司
            String company = rs.getRow().getString(PresetConstant.INTERNALCOMPANY_DIM);
            // Each distinct own-side and counterpart pair is queried once for its common parent.
            entityKey.add(EntityKey.genKey(mycompany, company));
            mycompanies.add(mycompany);
            String entity = rs.getRow().getString(PresetConstant.ENTITY_DIM);
            if (entity.contains("_")) {
                String[] split = entity.split("_");
                entity = split[1];
                parentEntityNum.add(split[0]);
            }
            entities.add(entity);
        }
        // 查询所有的公共父级（内部交易时，自动抵消分录要放在该上级合并下）
        ctx.setParentMap(EntityServiceHelper.batchQueryCommonParent(ctx, entityKey));
        
        Set<String> ents = new HashSet<>(mycompanies);
        ents.addAll(entities);
        // Common parents are pairs of id and number, and their numbers are added so the parents'
        // currencies are loaded too.
        if (ctx.getParentMap() != null && ctx.getParentMap().size() > 0) {
            for (Pair<Long, String> p : ctx.getParentMap().values()) {
                ents.add(p.p2);
            }
        }
        
        // Parent parts of composite members are only needed when adjustment data is included.
        if (ctx.isIncludeADJ()) {
            ents.addAll(parentEntityNum);
        }
        // 查询所有组织的币别
        ctx.setEntCurrencyMapped(this.getEntityCurrencyMap(ctx.getModel().p1, ents));
    }
    
    /**
     * 根据组织编码查出币别
     */
    public Map<String, String> getEntityCurrencyMap(Long modelId, Collection<String> orgMembNumbers) {
        String entity = "bcm_entitymembertree";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("number", "in", orgMembNumbers);
        // Exchange-rate members are excluded, so each number resolves to its organisation member.
        // A number with no such member is absent from the returned map.
        qfBuilder.add("isexchangerate", "=", Boolean.FALSE);
        String selector = "id, number, currency.number";
        DynamicObjectCollection doc = QueryServiceHelper.query(entity, selector, qfBuilder.toArray());
        Map<String, String> entCurrencyMap = new HashMap<>(16);
        // If a number matches several rows, the last row's currency is kept.
        doc.forEach(e -> entCurrencyMap.put(e.getString("number"), e.getString("currency.number")));
        return entCurrencyMap;
    }
    
    /**
     * Finds the earlier check records in scope and splits them by the isautoelim flag.
     * Auto-eliminated ones ("1") are deleted, and their marks are cached. All others are kept, and
     * their repeat keys are stored so doSave skips duplicates of them. When eliminations are
     * generated and adjustments are included, linked elimination entries in committed or audited
     * status are deleted as well.
     */
    private void doDelete(ICheckContext ctx) {
        // 保留非自动抵消的对账记录，避免重复生成
        final Map<String, Long> retainRecs = new HashMap<>();
        // Both maps are put into ctx before any early return, so doSave always finds them
        // non-null. They may be empty.
        ctx.putProperty("retainRecs", retainRecs);
        Map<String, String> checkRecordMark = new HashMap<>(16);
        ctx.putProperty("checkRecordMark", checkRecordMark);
        // The query is flattened to one row per entry and carries every field needed by
        // generateRetainRecs, cacheCheckMark and getMarkKey.
        String selectField = "id,isautoelim,diffmode,currency.number,checktmpl,checktmpl.number,entryentity.entryorg.number,entryentity.entrycompany.number,entryentity.entrymycompany.number,entryentity.entrydebitaccout.number,entryentity.entrycreditaccout.number,entryentity.entrydebit,entryentity.entrycredit,entryentity.checktmplentry,model,scene,year,period,process,currency,entity,entryentity.entryorg,entryentity.entrymycompany,entryentity.entrycompany,entity.number,myentity.number,oppositeentity.number,checktmpl.balance,entryentity.dc,mark";
        // 校验模版
        Set<Long> checkTmplIds = ctx.getCheckTmplMap().values().stream().flatMap(tmpls -> tmpls.stream().map(CheckTmpl::getId)).collect(Collectors.toSet());
        // 需要删除的自动抵消对账记录ID
        Set<Long> adjustCheckIds = new HashSet<>(16);
        // The builder also feeds addDeleteIds, which turns these filters into filters on the
        // deleted-check-id table.
        QFBuilder builder = new QFBuilder();
        DynamicObjectCollection doc;
        // 有指定对账记录
        if (ctx.getCheckParam().get("checkRecordIds") != null) {
            Set<Long> checkRecordIds = (Set<Long>) ctx.getCheckParam().get("checkRecordIds");
            builder.add("model", "=", ctx.getCheckParam().getModel().p1);
            builder.add("scene", "=", ctx.getCheckParam().getScene().p1);
            builder.add("year", "=", ctx.getCheckParam().getYear().p1);
            builder.add("period", "=", ctx.getCheckParam().getPeriod().p1);
            doc = QueryServiceHelper.query("bcm_checkrecord", selectField, //
                    new QFilter[] {new QFilter("id", "in", checkRecordIds), new QFilter("checktmpl.id", "in", checkTmplIds)});
        } else {
            CheckParam param = ctx.getCheckParam();
            builder.add("model", "=", param.getModel().p1);
            builder.add("scene", "=", param.getScene().p1);
            builder.add("year", "=", param.getYear().p1);
            builder.add("period", "=", param.getPeriod().p1);
            // 单体组织，本方是当前组织
            if (ctx.isCompany()) {
                if (ctx.isSpptMyCompany()) {
                    builder.add(new QFilter("entryentity.entrymycompany.number", "=", param.getEntity().p2//
                    ).or("entryentity.entrycompany.number", "=", param.getEntity().p2));
                } else {
                    builder.add(new QFilter("entryentity.entryorg.number", "=", param.getEntity().p2//
                    ).or("entryentity.entrycompany.number", "=", param.getEntity().p2));
                }
                // 下级公司（长编码）
                final String secondLn = EntityServiceHelper.getSecondLongNumber(ctx.getEntity().p3);
                builder.add(new QFilter("entity.longnumber", "like", secondLn + "!%")//
                        .or("entity.longnumber", "=", secondLn));
            } else {
                // 合并组织，按当前组织过滤
                builder.add("entity.number", "=", param.getEntity().p2);
            }
            // 若指定了需要对账的组织
            if (ctx.getCheckParam().getIcNumbers() != null && ctx.getCheckParam().getIcNumbers().length > 0) {
                // A single organisation drops its own number from the selected counterparts. If
                // nothing else is left, the method returns before deleting anything, and
                // retainRecs stays empty.
                List<String> icNumbers = new ArrayList<>(Arrays.asList(ctx.getCheckParam().getIcNumbers()));
                // 如果是单体组织需要过滤掉本单体组织自身的
                if (ctx.isCompany()) {
                    icNumbers.removeIf(e -> e.equals(ctx.getEntity().p2));
                }
                if (icNumbers.isEmpty())
                    // 仅仅选择本身（单体模式下），不删除
                    return;
                if (ctx.isSpptMyCompany()) {
                    builder.add(new QFilter("entryentity.entrymycompany.number", "in", icNumbers//
                    ).or("entryentity.entrycompany.number", "in", icNumbers));
                } else {
                    builder.add(new QFilter("entryentity.entryorg.number", "in", icNumbers//
                    ).or("entryentity.entrycompany.number", "in", icNumbers));
                }
            }
            // 包含调整数
            if (ctx.isIncludeADJ()) {
                if (param.getCreateTypeEnum() != null && CheckCreateTypeEnum.CHECK_CREATE == param.getCreateTypeEnum()) {
                    builder.add("createtype", "=", CheckCreateTypeEnum.CHECK_CREATE.value);
                } else {
                    builder.add("createtype", "!=", CheckCreateTypeEnum.CHECK_CREATE.value);
                }
            } else {
                // 不包含调整数时，排除对账调整后生成的记录
                builder.add("createtype", "!=", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
            }
            
            builder.add("checktmpl", "in", checkTmplIds);
            doc = QueryServiceHelper.query("bcm_checkrecord", selectField, builder.toArray());
        }
        
        // Tracks which check record ids have already contributed a mark, because a record appears
        // once per entry row.
        Map<Long, Boolean> markPut = new HashMap<>(16);
        // adjustCheckIds is a set, so a record seen once per entry row is still deleted only once.
        for (DynamicObject dyn : doc) {
            String isAutoElim = dyn.getString("isautoelim");
            Long id = dyn.getLong("id");
            // 自动对账的记录
            if ("1".equals(isAutoElim)) {
                // 缓存备注信息
                cacheCheckMark(checkRecordMark, markPut, dyn);
                adjustCheckIds.add(id);
            } else {
                // 记录下需要保留的内容
                generateRetainRecs(dyn, retainRecs);
            }
        }
        if (adjustCheckIds.size() == 0) return;
        // 删除调整数
        if (ctx.getCheckParam().isGenerateElim() && ctx.isIncludeADJ()) {
            // May add further ids, found in the deleted-check-id table for the same scope, to the
            // delete set.
            addDeleteIds(builder, adjustCheckIds);
            // Mapping rows link check record entries to elimination heads. Only heads in committed
            // or audited status are selected for deletion.
            Set<Long> checkEntryIds = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id", new QFilter[] {new QFilter("id", "in", adjustCheckIds)}).stream().map(e -> e.getLong("entryentity.id")).collect(Collectors.toSet());
            DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id", new QFilter[] {new QFilter("model", "=", ctx.getModel().p1), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()), new QFilter("linkid", "in", checkEntryIds), new QFilter("elim.status", "in", new String[] {RptAdjustStatusEnum.AUDIT.status(), RptAdjustStatusEnum.COMMIT.status()})});
            if (mappings.size() > 0) {
                Set<Long> needDeleteAdjustIds = mappings.stream().map(d -> d.getLong("elim.id")).collect(Collectors.toSet());
                // The adjustment numbers and group numbers are read before deletion so the change
                // log can still name them afterwards.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_rptadjustdata", "id,adjust.id,adjust.number,groupnum", new QFilter[] {new QFilter("adjust.id", "in", needDeleteAdjustIds)});
                CheckParam param = ctx.getCheckParam();
                // The operation label is batch difference handling when explicit record ids were
                // given, and reconcile-and-eliminate otherwise.
                String sign = ctx.getCheckParam().get("checkRecordIds") != null ? ResManager.loadKDString("批量差异处理", "CheckService_9", "fi-bcm-business",new Object[0]) : ResManager.loadKDString("对账并抵销", "CheckService_4", "fi-bcm-business", new Object[0]);
                OperationResult operationResult = AdjustClearServiceHelper.batchDeleteAutoAdjust(sign, param.getModel().p1, param.getScene().p1,param.getYear().p1, param.getPeriod().p1, new ArrayList<>(needDeleteAdjustIds));
                // A failed deletion is logged and thrown. This rolls back the caller's
                // transaction, including any check records already deleted.
                if (!operationResult.isSuccess()) {
                    log.error(String.format("CheckService.doDelete error, Message:%1$s   AllErrorInfo :%2$s ",
                            operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
                    throw new KDBizException(String.format("AdjustClearServiceHelper.batchDeleteAutoAdjust :Message:%1$s   AllErrorInfo :%2$s ", operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
                }
                // Stores adjustment number to its set of group numbers for
                // dealAdjustDataChangeLog. A second call in the same context replaces the earlier
                // map.
                ctx.putProperty("deleted_AdjustDatas",dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getString("adjust.number"), Collectors.mapping(e -> e.getString("groupnum"), Collectors.toSet()))));
            }
        }
        // Deletes all collected check records, including ids added by addDeleteIds, in one call.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_checkrecord"), adjustCheckIds.toArray());
    }
    
    private void cacheCheckMark(Map<String, String> checkRecordMark, Map<Long, Boolean> markPut, DynamicObject dyn) {
        BigDecimal value1 = dyn.getBigDecimal("entryentity.entrydebit");
        BigDecimal value2 = dyn.getBigDecimal("entryentity.entrycredit");
        if (BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0) {
            return;
        }
        if (dyn.getString("myentity.number") != null//
                && dyn.getString("oppositeentity.number") != null) {
            String markKey = getMarkKey(dyn);
            if (markKey == null) return;
            String mark = checkRecordMark.getOrDefault(markKey, StringUtils.EMPTY);
            Long chkRecId = dyn.getLong("id");
            if (dyn.getBoolean("checktmpl.balance")) {
                // 平衡校验时，同一对账记录的备注只拼接一次
                if (!markPut.containsKey(chkRecId)) {
                    if (StringUtils.isNotBlank(mark) && StringUtils.isNotBlank(dyn.getString("mark"))) {
                        mark += "\r\n" + dyn.getString("mark");
                    } else {
                        mark = StringUtils.isNotBlank(mark) ? mark : dyn.getString("mark");
                    }
                }
            } else {
                mark = dyn.getString("mark");
            }
            // When the joined value is still empty, the record's own mark is used, so an empty
            // earlier mark never hides a later one.
            if (StringUtils.isEmpty(mark)) {
                mark = dyn.getString("mark");
            }
            markPut.put(chkRecId, true);
            checkRecordMark.put(markKey, mark);
        }
    }
    
    /**
     * Rebuilds the map from template entry id to entry from the current templates on every call.
     * It returns null when the stored entry no longer belongs to any of them, and no mark is
     * cached then.
     */
    private String getMarkKey(DynamicObject dyn) {
        Map<Long, CheckTmpl.Entry> entryMap = new HashMap<>(16);
        ctx.getCheckTmplMap().values().forEach(l -> l.forEach(t -> t.getEntries().forEach(e -> {
            entryMap.put(e.getEntryId(), e);
        })));
        CheckTmpl.Entry entry = entryMap.get(dyn.getLong("entryentity.checktmplentry"));
        // 模板分录可能已不存在，需要判空
        if (entry != null) {
            return getMarkKey(dyn.getString("entity.number"), dyn.getString("myentity.number"), //
                    dyn.getString("oppositeentity.number"), dyn.getString("currency.number"), //
                    dyn.getString("checktmpl.number"), dyn.getBoolean("checktmpl.balance"), //
                    dyn.getBoolean("entryentity.dc"), dyn.getString("entryentity.entrycompany.number"), entry);
        }
        return null;
    }
    
    /**
     * ctx.entity,ctx.myentity,ctx.oppositeentity,currencyid,tmplNum,checkrecord.isBalanceCheck,checkrecorEntry.dc,checkrecorEntry.company
     */
    private String getMarkKey(CheckRecord rec) {
        // Uses the first entry whose isDi flag is false. A record with no such entry gives null,
        // and the mark lookup in doSave then finds nothing.
        Optional<CheckRecord.Entry> first = rec.getEntries().stream().filter(e -> !e.isDi()).findFirst();
        // Passes the template's isGroupDC flag as the balance argument, while the stored-row
        // overload passes checktmpl.balance.
        return first.map(entry -> getMarkKey(this.getCacheNumberById(this.ctx, PresetConstant.ENTITY_DIM, rec.getEntityid()), //
                this.getCacheNumberById(this.ctx, PresetConstant.ENTITY_DIM, rec.getMyentityid()), //
                this.getCacheNumberById(this.ctx, PresetConstant.ENTITY_DIM, rec.getOpentityid()), //
                this.getCacheNumberById(this.ctx, PresetConstant.CURRENCY_DIM, rec.getCurrencyid()), //
                rec.getTmpl().getNumber(),//
                rec.getTmpl().isGroupDC(), //
                entry.isDc(),//
                this.getCacheNumberById(this.ctx, PresetConstant.INTERNALCOMPANY_DIM, entry.getEntrycompany()), //
                entry.getTmplEntry())).orElse(null);
    }
    
    /**
     * 组织#排序后的本方对方#币别#模板编码#本方借贷方向#本方对方类型
     */
    private String getMarkKey(String entity, String myentity, String oppositeentity, String currency, String tmplNum, boolean balance, boolean isDebit, String icNum, CheckTmpl.Entry tmplEntry) {
        // true为借方，false为贷方；balance时不区分借贷方
        Boolean myDebit = null;
        // 0-不区分 1-本方 2-对方
        String myopType = "0";
        
        // Outside balance mode, the own side is debit when a debit row's counterpart is the
        // opposite entity, or when a credit row's counterpart is not. For example isDebit true
        // with opposite "C02" and icNum "C02" gives true. For a single organisation the direction
        // flips when the own entity is not the current one.
        if (!balance) {
            if ((isDebit && oppositeentity.equals(icNum)) || (!isDebit && !oppositeentity.equals(icNum))) {
                myDebit = true;
            } else {
                myDebit = false;
            }
            // 单体组织下，本方不是当前组织时方向取反
            if (ctx.isCompany() && !myentity.equals(ctx.getCheckParam().getEntity().p2)) {
                myDebit = !myDebit;
            }
        }
        
        // ab is true when the row's InternalCompany is the opposite entity. Entry type "1" with
        // ab, or "2" without ab, gives "1". The reverse pairs give "2", and any other entry type
        // stays "0".
        boolean ab = oppositeentity.equals(icNum);
        if ((ab && tmplEntry.getEntrymyop().equals("1")) ||//
                (!ab && tmplEntry.getEntrymyop().equals("2"))) {
            myopType = "1";
        } else if ((ab && //
                tmplEntry.getEntrymyop().equals("2")) || //
                (!ab && tmplEntry.getEntrymyop().equals("1"))) {
            myopType = "2";
        }
        
        // 单体组织下，本方不是当前组织时本方对方类型互换
        if (ctx.isCompany() && !myentity.equals(ctx.getCheckParam().getEntity().p2) && !myopType.equals("0")) {
            myopType = myopType.equals("1") ? "2" : "1";
        }
        // The two sides are sorted so either viewpoint gives the same key. ("C02", "C01") becomes
        // "C01#C02".
        String myoppoEntitySorted = Lists.newArrayList(myentity, oppositeentity).stream().sorted().//
                collect(Collectors.joining(String.valueOf('#')));
        // For example "P01#C01#C02#CNY#T001#true#1". A balance template leaves the direction
        // empty, as in "P01#C01#C02#CNY#T001##1".
        return entity + '#' + myoppoEntitySorted + '#' + currency + '#' + tmplNum + '#' + (myDebit == null ? "" : myDebit.toString())//
                + '#' + myopType;
    }
    
    /**
     * 添加需要删除的checkid
     *
     * @param builder
     * @param ids
     */
    private void addDeleteIds(QFBuilder builder, Set<Long> ids) {
        // Rewrites the check-record filters as filters on the deleted-check-id table. Record-only
        // fields such as isautoelim, process, createtype and template are dropped. Own-side
        // filters become either mycompany or org, each or-ed with company on the same value.
        List<QFilter> qfs = new ArrayList<>(10);
        for (QFilter qf : builder.toArray()) {
            String property = qf.getProperty();
            // 跳过对账记录特有的过滤条件
            if ("isautoelim".equals(property) || "process.number".equals(property) || //
                    "createtype".equals(property) || "checktmpl".equals(property)) continue;
            if ("entryentity.entrymycompany.number".equals(property)) {
                qfs.add(new QFilter("mycompany.number", "=", qf.getValue())//
                        .or("company.number", "=", qf.getValue()));
            } else if ("entryentity.entryorg.number".equals(property)) {
                qfs.add(new QFilter("org.number", "=", qf.getValue())//
                        .or("company.number", "=", qf.getValue()));
            } else {
                qfs.add(qf);
            }
        }
        // Every deleted check id found in that scope is added to the delete set.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checkrecordid", "deletedcheckid", qfs.toArray(new QFilter[0]));
        doc.forEach(e -> ids.add(e.getLong("deletedcheckid")));
        List<Long> deletedcheckid = doc.stream().map(e -> e.getLong("deletedcheckid")).collect(Collectors.toList());
        DynamicObject[] checkids =
                BusinessDataServiceHelper.load("bcm_checkrecord", "id,checktmpl", new QFilter("id", "in", deletedcheckid).toArray());
        // Ids whose record uses a template outside the current template map are removed from the
        // set again, so they are neither deleted nor cleared from the table.
        Arrays.stream(checkids).forEach(e -> {
            // 模板不在本次对账范围内的，不删除
            if (!ctx.getCheckTmplMap().entrySet().stream().flatMap(a -> a.getValue().stream()).map(p -> p.getId()).collect(Collectors.toList()).contains(e.getLong("checktmpl.id"))) {
                ids.remove(e.getLong("id"));
            }
        });
        BusinessDataWriter.delete("bcm_checkrecordid", new QFilter[] {new QFilter("deletedcheckid", "in", ids)});
    }
    
    /**
     * Turns new records into check record objects and, where allowed, into elimination heads and
     * data. Records duplicating retained ones are filtered out first. Heads without data are
     * dropped, and the rest get numbers that are written back to their linked records. Check
     * records are always saved, but elimination heads, data, mappings and linkage entries are
     * saved only with adjustments and elimination generation.
     */
    private void doSave(ICheckContext ctx, List<CheckRecord> recs, Set<Long> elimPks) {
        if (recs == null || recs.isEmpty()) return;
        
        // 非本方单位模式下，上级合并单位且生成类型为对账调整后生成时，不保存
        if (!ctx.isSpptMyCompany() && ctx.getCsteUnLeafEntitySet().contains(ctx.getEntity().p2) && CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(ctx.getCheckParam().getCreateTypeEnum().value))
            return;
        
        // The sizes are only capacity hints.
        int size = recs.size();
        // 同一分组键生成一张抵销分录
        Map<String, DynamicObject> sameHeadAdjusts = new HashMap<>(size);
        // 抵消分录与对账记录的关联关系
        final Multimap<Long, DynamicObject> adjustRecordLink = HashMultimap.create();
        List<DynamicObject> recDynaObj = new ArrayList<>(size);
        List<DynamicObject> elimDynaObj = new ArrayList<>(size);
        List<DynamicObject> elimDataDynaObj = new ArrayList<>(10);
        // 调整的校验模板生成的抵销分录
        Set<Long> linkSourceAdjustId = new HashSet<>(16);
        List<Long> elimDynaPks = new ArrayList<>(10);
        
        // Always non-null here, because doDelete put it in ctx earlier in the same transaction.
        @SuppressWarnings("unchecked")
        final Map<String, Long> retainRecs = (Map<String, Long>) ctx.getProperty("retainRecs");
        
        // 过滤掉与保留记录重复的对账记录
        recs.removeIf(rec -> rec.getEntries().stream().filter(entry -> !BigDecimal.ZERO.equals(entry.getValue())).//
                anyMatch(e -> retainRecs.containsKey(getRepeatKey(e, rec.getTmpl().getNumber(), rec.getCurrencyid()))));
        
        if (recs.isEmpty()) return;
        
        // 对账编码批量取号
        Map<Long, String> checkNumbers = CheckRecordHelper.batchQueryCheckNumber(ctx, recs);
        @SuppressWarnings("unchecked")
        Map<String, String> checkRecordMark = (Map<String, String>) ctx.getProperty("checkRecordMark");
        // One counter map is passed to every buildElimDataDynamicObject call in this batch, so its
        // state carries over from record to record.
        Map<String, Integer> countMap = new HashMap<>(16);
        for (int i = 0; i < recs.size(); i++) {
            CheckRecord rec = recs.get(i);
            // 构造对账记录
            DynamicObject checkInfo = CheckRecordHelper.buildCheckDynamicObject(ctx, rec, checkNumbers);
            // 自动生成抵消分录
            if (isGenerateElim(rec)) {
                // 生成抵消时状态为已确认，否则为未确认
                checkInfo.set("status", ctx.getCheckParam().isGenerateElim() ? CheckStatusEnum.CONFIRMED.getValue() : CheckStatusEnum.UNCONFIRM.value);
                // Auto-eliminable records store elimination values and zero their difference
                // items. Their status is confirmed only when eliminations are generated.
                this.handleDiffItems(checkInfo);
            } else if (rec.getDiffMode() == 3 && rec.getDifference().compareTo(BigDecimal.ZERO) != 0) {
                // Mode 3 with a nonzero difference also gets its difference items handled, but its
                // status is left as built.
                this.handleDiffItems(checkInfo);
            } else if (rec.getDiffMode() == 5) {
                // Mode 5 records are confirmed without generating eliminations.
                checkInfo.set("status", CheckStatusEnum.CONFIRMED.getValue());
            }
            
            // getMarkKey may return null. HashMap.get(null) then returns null, and the built mark
            // is kept.
            String mark = checkRecordMark.get(this.getMarkKey(rec));
            if (StringUtils.isNotBlank(mark)) {
                checkInfo.set("mark", mark);
            }
            
            recDynaObj.add(checkInfo);
            // 是否生成抵销
            if (isGenerateElim(rec) && ctx.getCheckParam().isGenerateElim()) {
                // 生成抵销分录
                DynamicObject elimInfo;
                // In batch difference mode each check record gets its own elimination head.
                if (ctx.isBatchDiff()) {
                    // 批量差异处理：每条对账记录生成一张抵消分录
                    elimInfo = CheckRecordHelper.buildElimDynamicObject(ctx, rec, checkInfo.getLong("id"), StringUtils.EMPTY);
                    elimDynaObj.add(elimInfo);
                } else {
                    // 同一分组键只生成一张抵消分录
                    String sameHeadKey = rec.getEntityid() + "&" + ElimTypeEnum.getEnum(rec.getElimType()).getNumber() + "&" + rec.getTmpl().getId();
                    // The first record with a key creates the head and later records reuse it, so
                    // the head is built from the first record's data and id.
                    if (sameHeadAdjusts.containsKey(sameHeadKey)) {
                        elimInfo = sameHeadAdjusts.get(sameHeadKey);
                    } else {
                        elimInfo = CheckRecordHelper.buildElimDynamicObject(ctx, rec, checkInfo.getLong("id"), StringUtils.EMPTY);
                        elimDynaObj.add(elimInfo);
                        sameHeadAdjusts.put(sameHeadKey, elimInfo);
                    }
                }
                // Data lines carry the check record number, and heads are linked to records only
                // when they produced lines.
                DynamicObjectCollection elimDataColl = CheckRecordHelper.buildElimDataDynamicObject(ctx, rec, elimInfo, checkInfo.getString("number"), EntrySourceEnum.CHECKAUTOCREATE, countMap);
                elimDataDynaObj.addAll(elimDataColl);
                //调整校验模板生成的抵销分录
                if (rec.getTmpl().isLinkage() == 1) {
                    // Heads from linked templates are remembered, so linkage entries can be
                    // generated for them after saving.
                    linkSourceAdjustId.add(elimInfo.getLong("id"));
                }
                // 对账生成的抵消分录id
                elimDynaPks.add(elimInfo.getLong("id"));
                // 生成了抵消分录数据才关联对账记录
                if (!elimDataColl.isEmpty()) {
                    // key:对账生成的抵消分录id,value:对账生成的对账记录
                    adjustRecordLink.put(elimInfo.getLong("id"), checkInfo);
                }
            }
        }
        // 过滤掉没有分录数据的抵消分录
        checkAdjustData(elimDynaObj, elimDataDynaObj, linkSourceAdjustId);
        // 编码重新赋值
        dealAdjustNumber(elimDynaObj, adjustRecordLink);
        // 重置调整平衡额
        CheckRecordHelper.resetAdjustBalance(ctx.getModel().p1, elimDynaObj, elimDataDynaObj);
        
        // Before saving, heads without data lines are removed, numbers are assigned and written to
        // linked records, and the adjustment balance is reset. Check records are then saved before
        // the adjustment check below, so they are stored even when no elimination is.
        if (recDynaObj.size() > 0) {
            // 先保存对账记录
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
            SaveServiceHelper.save(rec.getDynamicObjectType(), recDynaObj.toArray(new Object[0]));
        }
        
        // mark
        ctx.getCheckParam().stepCount();
        // Without adjustment data, elimination heads built above are discarded and nothing else is
        // saved.
        if (!ctx.isIncludeADJ()) return;
        if (ctx.getCheckParam().isGenerateElim()) {
            if (elimDynaObj.size() > 0) {
                DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                SaveServiceHelper.save(elim.getDynamicObjectType(), elimDynaObj.toArray(new Object[0]));
            }
            if (elimDataDynaObj.size() > 0) {
                // Sequence numbers are padded before saving, so they sort correctly as text.
                dealElimDataSeq(elimDataDynaObj);
                DynamicObject elimdata = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                SaveServiceHelper.save(elimdata.getDynamicObjectType(), elimDataDynaObj.toArray(new Object[0]));
                // Saves the mappings from elimination data to check record entries, which doDelete
                // later follows to find heads to delete.
                CheckRecordHelper.saveAdjustMapping(elimDataDynaObj);
                // 联动生成抵消分录
                if (linkSourceAdjustId.size() > 0) {
                    // Creates linked elimination entries from the heads produced by linked
                    // templates.
                    LinkageMappingService.newObject(linkSourceAdjustId, EntrySourceEnum.CHECKLINKAGECREATE).buildAutoElimLinkage();
                }
                // 把联动生成的抵消分录加入elimPks，一并同步到多维库
                List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("linkagelinksource", "in", elimDynaPks).toArray(), null, -1);
                for (Object linkId : linkIds) {
                    elimDynaPks.add(Long.valueOf(linkId.toString()));
                }
                elimPks.addAll(elimDynaPks);
                // Reads back the groups of the heads just saved, keyed by adjustment number.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_rptadjustdata", "id,adjust.id,adjust.number,groupnum,checkrecordentry", new QFilter[]{new QFilter("adjust.id", "in", elimDynaObj.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))});
                Map<String, Set<String>> adjGroupNums = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getString("adjust.number"), Collectors.mapping(e -> e.getString("groupnum"), Collectors.toSet())));
                Map<String, Set<String>> adjustDatas = (Map<String, Set<String>>) ctx.getProperty("addeded_AdjustDatas");
                if (adjustDatas != null) {
                    // Merges into the map left by earlier batches in the same context, so the
                    // change log covers every batch.
                    mergeMaps(adjustDatas, adjGroupNums);
                } else {
                    adjustDatas = adjGroupNums;
                }
                ctx.putProperty("addeded_AdjustDatas", adjustDatas);
            }
        }
    }
    
    /**
     * 按编码规则为抵消分录取号，并回写到关联的对账记录
     *
     * @param elimDynaObj
     * @param adjustRecordLink
     */
    private void dealAdjustNumber(List<DynamicObject> elimDynaObj, Multimap<Long, DynamicObject> adjustRecordLink) {
        // Fetches all numbers in one call. The count must match and no number may be null,
        // otherwise the run fails. The i-th number goes to the i-th head, and then to every check
        // record linked to that head.
        if (elimDynaObj.isEmpty()) return;
        List<String> numbers = CodeRuleServiceHelper.getNumbers("bcm_rptadjust", elimDynaObj);
        if (numbers == null || numbers.size() != elimDynaObj.size() || //
                numbers.contains(null)) {
            throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[] {}));
        }
        for (int i = 0; i < numbers.size(); i++) {
            String adjustNumber = numbers.get(i);
            DynamicObject adjustHead = elimDynaObj.get(i);
            adjustHead.set("number", adjustNumber);
            // 调整编码赋值到对账数据
            adjustRecordLink.get(adjustHead.getLong("id")).forEach(record -> record.set("adjustnumber", adjustNumber));
        }
    }
    
    /**
     * Adds map2 into map1. A shared key gets its values added into map1's existing set, which is
     * changed in place, and a new key takes map2's set itself. For example {A:{1}} merged with
     * {A:{2}, B:{3}} gives {A:{1,2}, B:{3}}.
     */
    private static void mergeMaps(Map<String, Set<String>> map1, Map<String, Set<String>> map2) {
        if (map2 == null) {
            return;
        }
        
        map2.forEach((key, value) -> map1.merge(key, value, (existingSet, newSet) -> {
            existingSet.addAll(newSet);
            return existingSet;
        }));
    }
    
    /**
     * Syncs the given elimination heads to the multidimensional store. An exception is raised only
     * when the sync fails with the illegal_entry_org code as its first error, and other failures
     * return without throwing here.
     */
    private void doSycToMDD(Set<Long> elimPks) {
        if (!elimPks.isEmpty()) {
            OperationResult result = AdjustmentServiceHelper.sycToMDD(new OperationResult(), new ArrayList<>(elimPks), true, AdjustTypeEnum.ELIM, ctx.isNeedMonitorDataStatus());
            if (!result.isSuccess() &&//
                    "illegal_entry_org".equals(result.getAllErrorInfo().get(0).getErrorCode())) {
                throw new KDBizException(ResManager.loadKDString("状态操作失败，请检查调整抵销分录数据正确性", "CheckService_1", "fi-bcm-business", new Object[] {}));
            }
        }
    }
    
    /**
     * Removes heads that no data line points to, and drops them from the linkage set. Heads {11,
     * 12} with data only for 11 leave just 11.
     */
    private void checkAdjustData(List<DynamicObject> heads, List<DynamicObject> entry, Set<Long> linkSourceAdjustId) {
        Set<Long> adjust = entry.stream().map(e -> e.getLong("adjust")).collect(Collectors.toSet());
        Set<Long> removeAdjustIds = new HashSet<>(16);
        Iterator<DynamicObject> iterator = heads.iterator();
        while (iterator.hasNext()) {
            DynamicObject e = iterator.next();
            
            if (!adjust.contains(e.getLong("id"))) {
                // 生成联动时需要过滤，否则联动数据和抵销数据不一致
                removeAdjustIds.add(e.getLong("id"));
                iterator.remove();
            }
        }
        linkSourceAdjustId.removeAll(removeAdjustIds);
    }
    
    /**
     * Pads each line's dseq with zeros to the digit count of its head's line total. A head with 12
     * lines gets width 2, so 3 becomes "03". With 9 lines it stays "3". Display sequence is then
     * set by the sequence sort rule.
     */
    private void dealElimDataSeq(List<DynamicObject> elimDataDynaObj) {
        Map<Long, List<DynamicObject>> adjustGroup = elimDataDynaObj.parallelStream().collect(Collectors.groupingBy(e -> e.getLong("adjust")));
        elimDataDynaObj.forEach(e -> {
            int size = String.valueOf(adjustGroup.get(e.getLong("adjust")).size()).length();
            e.set("dseq", String.format("%0" + size + "d", e.getInt("dseq")));
        });
        AdjustConvertUtil.setAdjustDataShowSeqByMoreAdjust(elimDataDynaObj, AdjustDataSortRuleEnum.SEQ_SORT);
    }
    
    /**
     * 处理差异项：记录抵销值，差异项的借贷金额置为0
     *
     * @param info
     */
    private void handleDiffItems(DynamicObject info) {
        // For each line that is not a merge line, the elimination values are copied from debit and
        // credit. Difference items are zeroed only after that copy, so a difference item that is
        // not a merge line keeps its original amounts as elimination values.
        DynamicObjectCollection doc = info.getDynamicObjectCollection("entryentity");
        doc.forEach(item -> {
            if (!item.getBoolean("merge")) {
                item.set("entrydebelimval", item.get("entrydebit"));
                item.set("entrycreelimval", item.get("entrycredit"));
            }
            if (item.getBoolean("isdiffitem")) {
                item.set("entrydebit", BigDecimal.ZERO);
                item.set("entrycredit", BigDecimal.ZERO);
            }
        });
    }
    
    /**
     * Modes 1, 2, 4, 6, 7, 8, 9 and 10 always qualify. Mode 3 qualifies only with a zero
     * difference, and mode 5 or any other mode never does.
     */
    private boolean isGenerateElim(CheckRecord e) {
        boolean isAuto = e.getDiffMode() == 8
                || e.getDiffMode() == 1
                || e.getDiffMode() == 2
                || e.getDiffMode() == 6
                || e.getDiffMode() == 7
                || e.getDiffMode() == 9
                || e.getDiffMode() == 10
                || e.getDiffMode() == 4
                || (e.getDiffMode() == 3 && e.getDifference().compareTo(BigDecimal.ZERO) == 0);
        // 指定了校验币别时，合并组织的币别需与之一致
        boolean isSameCurrency = Boolean.TRUE;
        // With a requested currency, the record's entity must have that currency in the currency
        // map. An entity missing from the map gives null and fails, unless the requested number is
        // also null.
        if (ctx.getCheckParam().getCurrency() != null && ctx.getEntCurrencyMapped() != null) {
            String mergeOrgCurrency = ctx.getEntCurrencyMapped().get(this.getCacheNumberById(this.ctx, PresetConstant.ENTITY_DIM, e.getEntityid()));
            isSameCurrency = ObjectUtils.equals(ctx.getCheckParam().getCurrency().p2, mergeOrgCurrency);
        }
        return isAuto && isSameCurrency;
    }
    
    /**
     * 查询需要对账的数据
     *
     * @param ctx
     * @return
     */
    private IMDResultSet queryCheckData(ICheckContext ctx, String process) {
        // Builds the reconciliation query for one process. Row selection depends on
        // single-organisation or group mode, MyCompany support and any explicit counterpart list,
        // and partial results are merged into one set.
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addSelectField(ctx.getSelectField());
        sql.addMeasures(ctx.getMeasures());
        // false，过滤掉全是null的数据行
        sql.setIncludeNull(false);
        // 只查询明细字段
        ctx.getScopes().forEach(e -> {
            // Process and Entity are set explicitly below, and no Currency filter is applied, so
            // rows in every currency are returned.
            if (!PresetConstant.PROCESS_DIM.equals(e.p1) && //
                    !PresetConstant.ENTITY_DIM.equals(e.p1) && //
                    !PresetConstant.CURRENCY_DIM.equals(e.p1)) {
                sql.addFilter(e.p1, e.p2);
            }
        });
        
        // 指定类型
        sql.addFilter(PresetConstant.PROCESS_DIM, process);
        // 需要对账的组织为末级组织
        String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[0]);
        // With no organisations to reconcile, an empty set is returned before any query runs.
        if (CollectionUtils.isEmpty(ctx.getAdjEntitySet())) {
            return new MDResultSet();
        }
        String[] adjEntities;
        // TARPT data is stored under parent-child composites, so the organisations are first
        // turned into their composite members. If none exist, the result is empty.
        if ("TARPT".equals(process)) {
            // 需要将实际的父级取出来
            adjEntities = EntityServiceHelper.trans2WithParentEntity(ctx, ctx.getAdjEntitySet()).toArray(new String[0]);
            if (adjEntities.length == 0) {
                return new MDResultSet();
            }
        } else {
            adjEntities = ctx.getAdjEntitySet().toArray(new String[0]);
        }
        // 指定了需要对账的组织
        String[] icNumbers = ctx.getCheckParam().getIcNumbers();
        // Without an explicit counterpart list, every leaf organisation is a possible counterpart.
        if (icNumbers == null || icNumbers.length == 0) {
            // 所有末级组织
            icNumbers = leafEntities;
        }
        MDResultSet result;
        // A single organisation needs two queries merged into one set. The first has the current
        // organisation as own side against the counterparts, and the second has the counterparts
        // as own side against the current organisation.
        if (ctx.isCompany()) {
            String[] entities;
            // TARPT的组织需要取实际父级
            if ("TARPT".equals(process)) {
                entities = EntityServiceHelper.trans2WithParentEntity(ctx, Sets.newHashSet(ctx.getEntity().p2)).toArray(new String[0]);
                if (entities.length == 0) {
                    return new MDResultSet();
                }
            } else {
                entities = new String[] {ctx.getEntity().p2};
            }
            // *********************************************
            // 单体组织：当前组织作为本方的数据 与 对方作为本方的数据 合并
            // *********************************************
            sql.addFilter(PresetConstant.ENTITY_DIM, entities);
            // With MyCompany support, Entity widens to all organisations to reconcile, and
            // MyCompany pins the own side to the current organisation.
            if (ctx.isSpptMyCompany()) {
                sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities);
                sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2);
            }
            sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);
            // *********************************************
            // 对方作为本方，当前组织作为对方的数据
            // *********************************************
            if (ctx.isSpptMyCompany()) {
                sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities);
                sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, icNumbers);
            } else {
                // Without MyCompany, the counterparts become the Entity filter, as composite
                // members for TARPT.
                String[] entityNums = "TARPT".equals(process) ? EntityServiceHelper.trans2WithParentEntity(ctx, Sets.newHashSet(icNumbers)).toArray(new String[0]) //
                        : icNumbers;
                sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, entityNums);
            }
            sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2);
            MDResultSet result2 = batchQueryData(sql);
            // merger joins the second query's rows into result.
            result.merger(result2);
        } else {
            // In group mode the own side is every organisation to reconcile, restricted to leaf
            // MyCompany members when supported.
            sql.addFilter(PresetConstant.ENTITY_DIM, adjEntities);
            if (ctx.isSpptMyCompany()) {
                sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
            }
            sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);
            // With an explicit counterpart list, a second query uses those counterparts as own
            // side against the remaining leaves. It is skipped when no leaf remains or no
            // composite member exists.
            if (ctx.getCheckParam().getIcNumbers() != null && ctx.getCheckParam().getIcNumbers().length > 0) {
                // 再查指定组织作为本方、其他末级组织作为对方的数据
                String[] entityArr = "TARPT".equals(process) ? EntityServiceHelper.trans2WithParentEntity(ctx, Sets.newHashSet(icNumbers)).toArray(new String[0]) : icNumbers;
                if (ctx.isSpptMyCompany()) {
                    sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities);
                    sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, icNumbers);
                } else {
                    sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, entityArr);
                }
                Set<String> icEntity = new HashSet<>(ctx.getLeafEntitySet());
                icEntity.removeAll(Sets.newHashSet(icNumbers));
                if (icEntity.size() > 0 && entityArr.length > 0) {
                    sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, icEntity.toArray(new String[0]));
                    MDResultSet result2 = batchQueryData(sql);
                    result.merger(result2);
                }
            }
        }
        
        // Only with TARPT and MyCompany support is TADJ data for SRPT non-leaf organisations
        // added.
        if ("TARPT".equals(process) && ctx.isSpptMyCompany() && !CollectionUtils.isEmpty(ctx.getSrptUnLeafEntitySet())) {
            MDResultSet adjResult = queryCheckDataForSRPTADJ(ctx);
            // 合并本方查询数据集
            result.merger(adjResult);
        }
        return result;
    }
    
    /**
     * 查询SRPT非末级组织的TADJ数据
     */
    private MDResultSet queryCheckDataForSRPTADJ(ICheckContext ctx) {
        // Follows the same two-query pattern as queryCheckData, but always filters MyCompany,
        // since it is only called when that dimension is supported.
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addSelectField(ctx.getSelectField());
        sql.addMeasures(ctx.getMeasures());
        // false，过滤掉全是null的数据行
        sql.setIncludeNull(false);
        // 只查询明细字段
        ctx.getScopes().forEach(e -> {
            if (!PresetConstant.PROCESS_DIM.equals(e.p1) && //
                    !PresetConstant.ENTITY_DIM.equals(e.p1) && //
                    !PresetConstant.CURRENCY_DIM.equals(e.p1)) {
                sql.addFilter(e.p1, e.p2);
            }
        });
        sql.addFilter(PresetConstant.PROCESS_DIM, "TADJ");
        // 需要对账的组织为末级组织
        String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[0]);
        // The non-leaf organisations are turned into composite members, and an empty set is
        // returned when there are none.
        String[] srptUnLeafEntities = EntityServiceHelper.trans2WithParentEntity(ctx, ctx.getSrptUnLeafEntitySet()).toArray(new String[0]);
        if (srptUnLeafEntities.length == 0) {
            return new MDResultSet();
        }
        // 指定了需要对账的组织
        String[] icNumbers = ctx.getCheckParam().getIcNumbers();
        if (icNumbers == null || icNumbers.length == 0) {
            // 所有末级组织
            icNumbers = leafEntities;
        }
        MDResultSet result;
        if (ctx.isCompany()) {
            // 当前组织作为本方的数据
            sql.addFilter(PresetConstant.ENTITY_DIM, srptUnLeafEntities);
            sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2);
            sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);
            // 对方作为本方，当前组织作为对方的数据
            sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, icNumbers);
            sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2);
            MDResultSet result2 = batchQueryData(sql);
            result.merger(result2);
        } else {
            sql.addFilter(PresetConstant.ENTITY_DIM, srptUnLeafEntities);
            sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
            sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, icNumbers);
            result = batchQueryData(sql);
            if (ctx.getCheckParam().getIcNumbers() != null && ctx.getCheckParam().getIcNumbers().length > 0) {
                // 再查指定组织作为本方、其他末级组织作为对方的数据
                sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, icNumbers);
                Set<String> icEntity = new HashSet<>(ctx.getLeafEntitySet());
                icEntity.removeAll(Sets.newHashSet(icNumbers));
                if (icEntity.size() > 0) {
                    sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, icEntity.toArray(new String[0]));
                    MDResultSet result2 = batchQueryData(sql);
                    result.merger(result2);
                }
            }
        }
        return result;
    }
    
    private IMDResultSet queryRawData(ICheckContext ctx) {
        // Rpt data is always read. ADJ and TADJ data are merged into it only when adjustments are
        // included.
        IMDResultSet rs1 = this.queryRawData(ctx, "Rpt");
        if (ctx.isIncludeADJ()) {
            IMDResultSet rs3 = this.queryRawData(ctx, "ADJ");
            rs1.merger(rs3);
            IMDResultSet rs4 = this.queryRawData(ctx, "TADJ");
            rs1.merger(rs4);
        }
        return rs1;
    }
    
    /**
     * 查询指定层级类型的原始明细数据
     */
    private IMDResultSet queryRawData(ICheckContext ctx, String process) {
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addSelectField(ctx.getSelectField());
        sql.addMeasures(ctx.getMeasures());
        // Unlike queryCheckData, this keeps rows whose measures are all null.
        sql.setIncludeNull(true);
        // 只查询明细字段
        ctx.getScopes().forEach(e -> {
            if (!PresetConstant.PROCESS_DIM.equals(e.p1) && //
                    !PresetConstant.ENTITY_DIM.equals(e.p1) && //
                    !PresetConstant.CURRENCY_DIM.equals(e.p1)) {
                sql.addFilter(e.p1, e.p2);
            }
        });
        // 指定类型
        sql.addFilter(PresetConstant.PROCESS_DIM, process);
        
        // 需要对账的组织为末级组织
        String[] leafEntities = ctx.getLeafEntitySet().toArray(new String[0]);
        if (CollectionUtils.isEmpty(ctx.getAdjEntitySet())) return new MDResultSet();
        Set<String> totalEntity = new HashSet<>(16);
        totalEntity.addAll(ctx.getAdjEntitySet());
        final String[] adjEntities;
        // For level-2 processes, as ProcessUtils reports them, SRPT non-leaf organisations are
        // added and everything is turned into composite members. If none result, the set is empty.
        if (ProcessUtils.getLevel(process) == 2) {
            // 实际父级
            totalEntity.addAll(ctx.getSrptUnLeafEntitySet());
            adjEntities = EntityServiceHelper.trans2WithParentEntity(ctx, totalEntity).toArray(new String[0]);
            if (adjEntities.length == 0) {
                return new MDResultSet();
            }
        } else {
            adjEntities = totalEntity.toArray(new String[0]);
        }
        // For Rpt, a single organisation first reads its own rows against leaf counterparts, then
        // all organisations to reconcile against itself as counterpart.
        if ("Rpt".equals(process)) {
            if (ctx.isCompany()) {
                // 当前组织作为本方
                sql.addFilter(PresetConstant.ENTITY_DIM, ctx.getEntity().p2);
                if (ctx.isSpptMyCompany()) {
                    sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2);
                }
                sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities);
                MDResultSet result = batchQueryData(sql);
                // 当前组织作为对方
                sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities);
                if (ctx.isSpptMyCompany()) {
                    sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
                }
                sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2);
                MDResultSet result2 = batchQueryData(sql);
                result.merger(result2);
                return result;
            } else {
                sql.addFilter(PresetConstant.ENTITY_DIM, adjEntities);
                if (ctx.isSpptMyCompany()) {
                    sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
                }
                sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities);
                MDResultSet result = batchQueryData(sql);
                return result;
            }
        } else {
            // For other processes both queries use the composite members as Entity, and only the
            // MyCompany and InternalCompany filters trade places.
            if (ctx.isCompany()) {
                sql.addFilter(PresetConstant.ENTITY_DIM, adjEntities);
                // 当前组织作为本方
                if (ctx.isSpptMyCompany()) {
                    sql.addFilter(PresetConstant.MYCOMPANY_DIM, ctx.getEntity().p2);
                }
                sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities);
                MDResultSet result = batchQueryData(sql);
                // 当前组织作为对方
                sql.replaceOrAddFilter(PresetConstant.ENTITY_DIM, adjEntities);
                if (ctx.isSpptMyCompany()) {
                    sql.replaceOrAddFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
                }
                sql.replaceOrAddFilter(PresetConstant.INTERNALCOMPANY_DIM, ctx.getEntity().p2);
                MDResultSet result2 = batchQueryData(sql);
                result.merger(result2);
                return result;
            } else {
                sql.addFilter(PresetConstant.ENTITY_DIM, adjEntities);
                if (ctx.isSpptMyCompany()) {
                    sql.addFilter(PresetConstant.MYCOMPANY_DIM, leafEntities);
                }
                sql.addFilter(PresetConstant.INTERNALCOMPANY_DIM, leafEntities);
                MDResultSet result = batchQueryData(sql);
                return result;
            }
        }
    }
    
    /**
     * The organisation dimensions that batchQueryData may split into batches.
     */
    private static final Set<String> dimSet = Sets.newHashSet("Entity", "MyCompany", "InternalCompany");
    
    /**
     * Finds the Entity, MyCompany or InternalCompany filter with the most members, queries it in
     * slices of the context batch size and merges the results. For example 2500 counterparts with
     * a batch of 1000 give three queries of 1000, 1000 and 500. On return the builder still holds
     * the last slice for that dimension. With no organisation filter, a single query runs.
     */
    private MDResultSet batchQueryData(SQLBuilder sql) {
        Optional<Pair<String, String[]>> maxPairOptional = sql.getFilters().stream().filter(e -> dimSet.contains(e.p1)).max(Comparator.comparingInt(e -> e.p2.length));
        // 按成员最多的组织类维度分批查询
        if (maxPairOptional.isPresent()) {
            MDResultSet result = new MDResultSet();
            Pair<String, String[]> maxPair = maxPairOptional.get();
            BatchProcessHelper.batchConsume(Arrays.asList(maxPair.p2), ctx.getBatchSize(), t -> {
                // 重设组织范围
                sql.replaceOrAddFilter(maxPair.p1, t.toArray(new String[0]));
                //合并
                result.merger(OlapServiceHelper.queryData(sql));
            });
            return result;
        }
        return OlapServiceHelper.queryData(sql);
    }
    
    /**
     * TADJ数:=ADJ数
     */
    private void copyTAdj(Collection<String> entity, String currency) {
        // Scopes the script to the given entities, currency, year, period and scene, then assigns
        // the ADJ values to TADJ.
        RunScriptBuilder run = new RunScriptBuilder(ctx.getModel().p2);
        run.addDimensionScope(PresetConstant.ENTITY_DIM, entity.toArray(entity.toArray(new String[0])));
        run.addDimensionScope(PresetConstant.CURRENCY_DIM, currency);
        run.addDimensionScope(PresetConstant.FY_DIM, ctx.getCheckParam().getYear().p2);
        run.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCheckParam().getPeriod().p2);
        run.addDimensionScope(PresetConstant.SCENE_DIM, ctx.getCheckParam().getScene().p2);
        run.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "TADJ"));
        run.appendEqualSign();
        run.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"));
        run.endRunExpress();
        run.runScript(false);
    }
    
    /**
     * TADJ数:=null
     *
     * @param currency
     */
    private void clearTAdj(Collection<String> entity, String currency) {
        // Builds an expression setting the scene member to null. Its scope is the given entities,
        // currency, year and period with Process fixed to TADJ, and doConvert runs it before
        // copyTAdj.
        RunScriptBuilder run = new RunScriptBuilder(ctx.getModel().p2);
        run.appendV(new PairList().addPair(PresetConstant.SCENE_DIM, ctx.getCheckParam().getScene().p2));
        run.appendEqualSign();
        run.appendStr("null");
        run.endRunExpress();
        run.addDimensionScope(PresetConstant.ENTITY_DIM, entity.toArray(entity.toArray(new String[0])));
        run.addDimensionScope(PresetConstant.CURRENCY_DIM, currency);
        run.addDimensionScope(PresetConstant.FY_DIM, ctx.getCheckParam().getYear().p2);
        run.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCheckParam().getPeriod().p2);
        run.addDimensionScope(PresetConstant.PROCESS_DIM, "TADJ");
        run.runScript(false);
    }
    
    /**
     * Reprocesses the check records whose ids are in the checkRecordIds parameter with the given
     * difference mode. It rebuilds CheckRecords from their stored entries, runs the intercompany
     * executor, then deletes, saves and syncs in one transaction. No distributed lock is taken on
     * this path.
     */
    @Override
    public void check(DiffModeEnum diffMode) {
        if (!ctx.isAvailable()) {
            return;
        }
        
        // 独立的内部交易检验
        ICheckExecutor executor = new InterCheckExecutor(ctx);
        
        // This parameter must be present, since its size and contents are used below without a
        // null check.
        @SuppressWarnings("unchecked")
        Set<Long> checkRecordIds = (Set<Long>) ctx.getCheckParam().get("checkRecordIds");
        // 查询需要处理的数据
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_checkrecord", //
                "number,checktmpl.number,process.number, currency.number," + //
                        "entryentity.entryorg.number,entryentity.entrycompany.number,entryentity.isdiffitem," + //
                        "entryentity.entryorg,entryentity.entrydebitaccout,entryentity.entrycreditaccout," + //
                        "entryentity.entryyear,entryentity.entryperiod,entryentity.entryscene,"
                        + //
                        "entryentity.entryprocess,entryentity.entrycurrency,entryentity.entryaudittrail," + //
                        "entryentity.entrychangetype,entryentity.entrymycompany,entryentity.entrycompany," + //
                        "entryentity.entrymultigaap,entryentity.entrydatasort,"
                        + //
                        "entryentity.entrydim1,entryentity.entrydim2,entryentity.entrydim3," + //
                        "entryentity.entrydim4,entryentity.entrydim5,entryentity.entrydim6," + //
                        "entryentity.entrymyecmoney,entryentity.entryopecmoney,entryentity.entryocmoney,"
                        + //
                        "entryentity.entrydebit,entryentity.entrycredit",
                new QFilter[] {new QFilter("id", "in", checkRecordIds)});
        // 根据对账记录表创建对账核心数据
        List<CheckRecord> recs = new ArrayList<>(checkRecordIds.size());
        Set<EntityKey> entityKeys = new HashSet<>(docs.length);
        // 找到组织
        Set<String> allOrgNums = new HashSet<>(16);
        // The first pass reads own side and counterpart from each record's first entry. It needs
        // at least one entry, and fails when either number is empty because the member was
        // deleted.
        for (DynamicObject doc : docs) {
            String anumber = doc.getDynamicObjectCollection("entryentity").get(0)
                    .getString(ctx.isSpptMyCompany() ? "entrymycompany.number" : "entryorg.number");
            String bnumber = doc.getDynamicObjectCollection("entryentity").get(0)
                    .getString("entrycompany.number");
            if (StringUtils.isAnyEmpty(anumber, bnumber)) throw new KDBizException(ResManager.loadKDString("所选对账数据本方单位或对方单位已被删除，请重新对账。",
                    "CheckService_10", "fi-bcm-business", new Object[] {}));
            EntityKey entityKey = EntityKey.genKey(anumber, bnumber);
            entityKeys.add(entityKey);
            allOrgNums.add(anumber);
            allOrgNums.add(bnumber);
        }
        // 查询公共父级
        ctx.setParentMap(EntityServiceHelper.batchQueryCommonParent(ctx, entityKeys));
        Set<String> ents = new HashSet<>(16);
        ents.addAll(allOrgNums);
        if (ctx.getParentMap() != null && ctx.getParentMap().size() > 0) {
            for (Pair<Long, String> p : ctx.getParentMap().values()) {
                ents.add(p.p2);
            }
        }
        // 查询组织及公共父级的币别
        ctx.setEntCurrencyMapped(this.getEntityCurrencyMap(ctx.getModel().p1, ents));
        
        for (DynamicObject doc : docs) {
            String currency = doc.getString("currency.number");
            String anumber = doc.getDynamicObjectCollection("entryentity").get(0)
                    .getString(ctx.isSpptMyCompany() ? "entrymycompany.number" : "entryorg.number");
            String bnumber = doc.getDynamicObjectCollection("entryentity").get(0)
                    .getString("entrycompany.number");
            if (StringUtils.isAnyEmpty(anumber, bnumber)) throw new KDBizException(ResManager.loadKDString("所选对账数据本方单位或对方单位已被删除，请重新对账。",
                    "CheckService_10", "fi-bcm-business", new Object[] {}));
            EntityKey entityKey = EntityKey.genKey(anumber, bnumber);
            // The template is looked up by number across all elimination types, and records whose
            // template is not in the current map are skipped.
            Optional<CheckTmpl> opt = ctx.getCheckTmplMap().entrySet().stream().flatMap(p -> p.getValue().stream()).filter(e -> doc.getString("checktmpl" +
                    ".number").equals(e.getNumber())).findFirst();
            if (!opt.isPresent()) continue;
            CheckTmpl tmpl = opt.get();
            // 使用指定的差异处理方式
            tmpl.setDiffMode(diffMode.getValue());
            List<ReportData> datas = this.getReportDta(doc.getDynamicObjectCollection("entryentity"));
            // 与模板上的分录进行匹配和绑定
            List<Pair<ReportData, CheckTmpl.Entry>> dataPairs = new ArrayList<>(16);
            datas.forEach(data -> {
                // Each entry is bound to the first template entry that matches it. Entries with a
                // null value are dropped.
                Optional<CheckTmpl.Entry> optEntry = tmpl.getEntries().stream().filter(te -> CheckRecordHelper.matchReportDataAndCheckTmplEntry(data,
                        te)).findFirst();
                if (optEntry.isPresent() && data.getValue() != null) {
                    dataPairs.add(Pair.onePair(data, optEntry.get()));
                }
            });
            if (dataPairs.size() <= 0) continue;
            // Type "0" entries produce records without an own or opposite split. Types "1" and "2"
            // produce separate own-side and opposite-side records.
            boolean isContainsMyop = dataPairs.stream().anyMatch(p -> "0".equals(p.p2.getEntrymyop()));
            boolean isContainsMyOrOp = dataPairs.stream().anyMatch(p -> "1".equals(p.p2.getEntrymyop()) || "2".equals(p.p2.getEntrymyop()));
            
            // One stored record can yield up to three records in the first direction. Without
            // grouping by debit and credit, up to three more come in the other direction, so at
            // most six in all. A null result from the helper is skipped.
            if (isContainsMyop) {
                final CheckRecord rec1Myop = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"), currency, entityKey, tmpl, dataPairs, true, "0");
                if (rec1Myop != null) recs.add(rec1Myop);
            }
            if (isContainsMyOrOp) {
                final CheckRecord rec1My = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"), currency, entityKey, tmpl, dataPairs, true, "1");
                if (rec1My != null) recs.add(rec1My);
                final CheckRecord rec1Op = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"), currency, entityKey, tmpl, dataPairs, true, "2");
                if (rec1Op != null) recs.add(rec1Op);
            }
            // 不按借贷合并时，再生成另一方向的记录
            if (!tmpl.isGroupDC()) {
                if (isContainsMyop) {
                    final CheckRecord rec2Myop = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"), currency, entityKey, tmpl, dataPairs, false,
                            "0");
                    if (rec2Myop != null) recs.add(rec2Myop);
                }
                if (isContainsMyOrOp) {
                    final CheckRecord rec2My = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"), currency, entityKey, tmpl, dataPairs, false,
                            "1");
                    if (rec2My != null) recs.add(rec2My);
                    final CheckRecord rec2Op = CheckRecordHelper.newCheckRecord(ctx, doc.getString("number"), currency, entityKey, tmpl, dataPairs, false,
                            "2");
                    if (rec2Op != null) recs.add(rec2Op);
                }
            }
        }
        // 检验
        executor.check(recs, diffMode);
        
        // 持久化
        try (TXHandle tx = TX.required();) {
            // doDelete runs in explicit-id mode because checkRecordIds is set. All records are
            // saved in one doSave call without slicing, and the sync happens inside the same
            // transaction.
            try {
                // 清理
                this.doDelete(ctx);
                Set<Long> elimPks = new HashSet<>(16);
                // 保存
                this.doSave(ctx, recs, elimPks);
                // 同步MDD
                this.doSycToMDD(elimPks);
            } catch (Throwable t) {
                // 回滚
                tx.markRollback();
                // 记录日志
                log.error("--CheckService.check--:\n" + ThrowableHelper.toString(t));
                // 定制错误信息
                String errMsg = t instanceof KDBizException ? t.getMessage() : ThrowableHelper.toString(t);
                // As in doExecute, a business exception keeps its message, and other errors are
                // reported with their stack text.
                throw new KDBizException(t, new ErrorCode(StringUtils.EMPTY, errMsg));
            }
        }
        
        // 数据变更日志记录
        this.dealAdjustDataChangeLog(diffMode);
    }
    
    /**
     * Turns each check record entry with a nonzero debit or credit into a ReportData. The entry's
     * member ids are resolved to numbers and placed into a Row in the order of ctx.getAllDims.
     */
    private List<ReportData> getReportDta(DynamicObjectCollection entryentity) {
        // 对账记录的分录
        List<ReportData> datas = new ArrayList<>(entryentity.size());
        // row唯一键
        final Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberMetaDic = new HashMap<>();
        MDResultSetMetaData metaData = new MDResultSetMetaData();
        for (String dim : ctx.getAllDims()) {
            metaData.addColumnMeta(dim);
        }
        
        for (DynamicObject dynamicObject : entryentity) {
            BigDecimal value1 = dynamicObject.getBigDecimal("entrydebit");
            BigDecimal value2 = dynamicObject.getBigDecimal("entrycredit");
            BigDecimal ecValue1 = dynamicObject.getBigDecimal("entrymyecmoney");
            BigDecimal ecValue2 = dynamicObject.getBigDecimal("entryopecmoney");
            // 借贷都为0时跳过
            if (BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0) {
                continue;
            }
            Row row = new Row(metaData, memberMetaDic);
            Map<String, String> map = new HashMap<>();
            // 通用维度
            map.put(PresetConstant.ENTITY_DIM, this.getCacheNumberById(this.ctx, PresetConstant.ENTITY_DIM, dynamicObject.getLong("entryorg.id")));
            long debit = dynamicObject.getLong("entrydebitaccout.id");
            long credit = dynamicObject.getLong("entrycreditaccout.id");
            // The debit account is used unless its id is 0, in which case the credit account is
            // used.
            map.put(PresetConstant.ACCOUNT_DIM, this.getCacheNumberById(this.ctx, PresetConstant.ACCOUNT_DIM, debit != 0 ? debit : credit));
            map.put(PresetConstant.FY_DIM, this.getCacheNumberById(this.ctx, PresetConstant.FY_DIM, dynamicObject.getLong("entryyear.id")));
            map.put(PresetConstant.PERIOD_DIM, this.getCacheNumberById(this.ctx, PresetConstant.PERIOD_DIM, dynamicObject.getLong("entryperiod.id")));
            map.put(PresetConstant.SCENE_DIM, this.getCacheNumberById(this.ctx, PresetConstant.SCENE_DIM, dynamicObject.getLong("entryscene.id")));
            map.put(PresetConstant.PROCESS_DIM, this.getCacheNumberById(this.ctx, PresetConstant.PROCESS_DIM, dynamicObject.getLong("entryprocess.id")));
            map.put(PresetConstant.CURRENCY_DIM, this.getCacheNumberById(this.ctx, PresetConstant.CURRENCY_DIM, dynamicObject.getLong("entrycurrency.id")));
            map.put(PresetConstant.AUDITTRIAL_DIM, this.getCacheNumberById(this.ctx, PresetConstant.AUDITTRIAL_DIM, dynamicObject.getLong("entryaudittrail.id")));
            map.put(PresetConstant.CHANGETYPE_DIM, this.getCacheNumberById(this.ctx, PresetConstant.CHANGETYPE_DIM, dynamicObject.getLong("entrychangetype.id")));
            // 本方公司
            map.put(PresetConstant.MYCOMPANY_DIM, ctx.isSpptMyCompany() ? this.getCacheNumberById(this.ctx, PresetConstant.MYCOMPANY_DIM, dynamicObject.getLong("entrymycompany.id")) : null);
            // ic
            map.put(PresetConstant.INTERNALCOMPANY_DIM, this.getCacheNumberById(this.ctx, PresetConstant.INTERNALCOMPANY_DIM, dynamicObject.getLong("entrycompany.id")));
            // 准则
            map.put(PresetConstant.RULE_DIM, ctx.isSpptMultRule() ? this.getCacheNumberById(this.ctx, PresetConstant.RULE_DIM, dynamicObject.getLong("entrymultigaap.id")) : null);
            // 数据类型
            map.put(PresetConstant.DATASORT_DIM, ctx.isSpptDataSort() ? this.getCacheNumberById(this.ctx, PresetConstant.DATASORT_DIM, dynamicObject.getLong("entrydatasort.id")) : null);
            // 自定义维度
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(0)), // entrydim1
                    this.getCacheNumberById(this.ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim1.id")));
            // Each custom dimension is stored under the name mapped from its preset field, so a
            // row only picks it up when ctx.getAllDims contains that name.
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(1)), // entrydim2
                    this.getCacheNumberById(this.ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim2.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(2)), // entrydim3
                    this.getCacheNumberById(this.ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim3.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(3)), // entrydim4
                    this.getCacheNumberById(this.ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim4.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(4)), // entrydim5
                    this.getCacheNumberById(this.ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim5.id")));
            map.put(ctx.getFieldMapped().get(CheckConstant.PRESET_DIMFIELDS.get(5)), // entrydim6
                    this.getCacheNumberById(this.ctx, "bcm_userdefinedmembertree", dynamicObject.getLong("entrydim6.id")));
            
            // Values are added in the dimension order of the metadata above, keeping columns and
            // values aligned.
            ctx.getAllDims().forEach(d -> row.addColumnValue(map.get(d)));
            
            ReportData data = new ReportData(row, ctx.getFieldMapped());
            // The amount is the debit when it is nonzero, otherwise the credit. The same rule
            // applies to the two EC amounts.
            data.setValue(value1.compareTo(BigDecimal.ZERO) != 0 ? value1 : value2);
            data.setEcValue(ecValue1.compareTo(BigDecimal.ZERO) != 0 ? ecValue1 : ecValue2);
            // A missing original-currency amount becomes zero.
            data.setOcValue(dynamicObject.getBigDecimal("entryocmoney") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("entryocmoney"));
            data.setTc(CheckUtil.getTc(ctx, data.getRow()));
            data.setEc(CheckUtil.getEc(ctx, data.getRow()));
            datas.add(data);
        }
        return datas;
    }
    
    /**
     * Returns null for a null or zero id. Otherwise it resolves the member through the cached
     * member tree of that dimension's member entity.
     */
    private String getCacheNumberById(ICheckContext ctx, String dimnumber, Long id) {
        if (id == null || id == 0) {
            return null;
        }
        return MemberReader.findMemberById(ctx.getModel().p1, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), id).getNumber();
    }
    
    /**
     * Builds a new execute context from the model, the context entity, year, period and scene on
     * every call, passing false as the final flag. Being protected, it can be overridden.
     */
    protected BizRuleExecuteService getBizRuleExecuteService() {
        ExecuteContext exeCtx = new ExecuteContext(SimpleItem.newOne(ctx.getModel().p1, ctx.getModel().p2),
                SimpleItem.newOne(ctx.getEntity().p1, ctx.getEntity().p2),
                SimpleItem.newOne(ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getYear().p2),
                SimpleItem.newOne(ctx.getCheckParam().getPeriod().p1, ctx.getCheckParam().getPeriod().p2),
                SimpleItem.newOne(ctx.getCheckParam().getScene().p1, ctx.getCheckParam().getScene().p2), false);
        return new BizRuleExecuteService(exeCtx);
    }
}
