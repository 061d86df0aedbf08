/*
 * Shared static helpers for the equity-investment side of consolidation, grouped around four jobs.
 * First, resolving dynamic year and period keywords and turning an entity into a parent_child
 * number for relation processes. Second, finding the organizations that are effective under a
 * consolidation node, honouring the stored merge-structure flags. Third, the period-copy workflow:
 * periodCopy calls copyMergeInfo, which filters the candidate nodes and passes a parameter map to
 * copyMergerStruct or copyMergerModule, and the per-organization failure reasons are then
 * formatted by buildResult. Fourth, the change-type, dynamic share-ratio and merge-structure
 * lookups, cached through get in a thread cache backed by an application cache.
 */
package kd.fi.bcm.business.invest;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.ReportTypeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.enums.invest.InvFsfetchType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DateUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class InvestServiceHelper {

    /**
     * Logger used by both copy routines to record a failure before it is rethrown as a business
     * exception.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvestServiceHelper.class);

    /**
     * 变动分录的属性
     */
    public final static String INVCHANGEENTRY = "shareholder,holderec,changedate,changetype,changeamount,account,remark,cvt1currenyid,rate1id,"
            + "change1amount,cvt2currenyid,rate2id,change2amount,cvt3currenyid,rate3id,change3amount,cvt4currenyid,rate4id,"
            + "change4amount,cvt5currenyid,rate5id,change5amount";

    /**
     * Columns read from bcm_invsharerela by the two queryInvShareRela overloads.
     */
    public final static String INVSHARERELA = "shareholder,changetype,invchangetype,sharescale,investdate,isout,investamount,holderec,remark,changescale,iscontrol";

    /**
     * Wider column list used by queryInvShareRelaByModelID. Unlike INVSHARERELA, it also carries
     * audit fields, model, share case and investee currency.
     */
    public final static String INVSHARERELAFIELD = "id,shareholder,investeecompany,changescale,sharescale,investdate,isout,investamount,holderec,invcompanycurrency,"
            + "remark,creatorid,createtime,modifierid,modifytime,model,sharecase,"
            + "changetype,iscontrol,invchangetype";
    /**
     * Fixed order in which periodCopy processes the copy modules: merge nodes, then merge
     * structure, then investment relations, then dynamic change-type relations. Because merge
     * structure runs second, its cache clearing happens before the two relation modules run.
     */
    private static final String[] copyModuleName = new String[]{InvCopyModuleEnum.MERGE_NODE.type(),
            InvCopyModuleEnum.MERGE_STRUCT.type(), InvCopyModuleEnum.INVEST_REF.type(), InvCopyModuleEnum.DYNAMICTYPE_REF.type()};

    // 期间偏移量 负值：向前推期间 正值：向后推期间
    public static Pair<String, String> cvtPeriodAndYear(long modelId, long scenarioId, long yearId, long periodId,
            String yearNum, String periodNum) {
        // Each side resolves to both an id and a number. For a plain member number, the id is
        // looked up. For empty or Current*, the number is read from the passed id. Last* keeps the
        // passed id and records an offset of -1. Example: yearNum "LastYear" and periodNum
        // "CurrentPeriod" give yearOffset -1 and periodOffset 0, so PeriodUtils moves one year
        // back from yearId at periodId, and the resulting ids are mapped back to numbers.
        int periodOffset = 0, yearOffset = 0;
        String modelNum = MemberReader.findModelNumberById(modelId);
        // 期间或年 动态偏移值 形如上期，-1期
        if (StringUtils.isEmpty(yearNum) || "CurrentYear".equals(yearNum)) {
            yearNum = MemberReader.findFyMemberById(modelNum, yearId).getNumber();
        } else if ("LastYear".equals(yearNum)) {
            yearOffset = -1;
        } else {
            yearId = MemberReader.findFyMemberByNum(modelNum, yearNum).getId();
        }
        if (StringUtils.isEmpty(periodNum) || "CurrentPeriod".equals(periodNum)) {
            periodNum = MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();
        } else if ("LastPeriod".equals(periodNum)) {
            periodOffset = -1;
        } else {
            periodId = MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId();
        }
        // 处理后的年期间就是历史期间，不需要动态偏移
        if (periodOffset == 0 && yearOffset == 0) {
            return Pair.onePair(yearNum, periodNum);
        }
        Tuple<Long, Long> yearAndPeriod = PeriodUtils
                .getPeriodByOffset(modelId, ScenarioMemberEnum
                        .getMemberByNumber(MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber()), yearId,
                        periodId, yearOffset, periodOffset);
        return Pair.onePair(MemberReader.findFyMemberById(modelNum, yearAndPeriod.item1).getNumber(), MemberReader.findPeriodMemberById(modelNum, yearAndPeriod.item2).getNumber());
    }

    /**
     * Returns (ok, value), where value is either the resolved entity number or an error text. Only
     * relation processes are rewritten; any other process returns the entity unchanged with TRUE.
     * A number that already contains "_" is taken as a parent_child number as it is. Any Throwable
     * in the lookup becomes a FALSE pair carrying its message instead of being thrown.
     */
    public static Pair<Boolean, String> handleEntityByProcess(InvestFormulaContext ctx, String entityNum, String holder, String invest, String processNum,
            String fsConfig) {
        if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
            try {
                if (entityNum.contains("_")) {
                    return Pair.onePair(Boolean.TRUE, entityNum);
                }
                if (StringUtils.isBlank(fsConfig)) {
                    // With no configured fetch type, an entity that is neither the holder nor the
                    // investee falls back to its direct superior. When the entity is the holder or
                    // the investee, it uses their common parent.
                    fsConfig = !holder.equals(entityNum) && !invest.equals(entityNum) ? InvFsfetchType.DIRECT_SUPER.getCode() : InvFsfetchType.COMMON_PARENT.getCode();
                }
                // Nodes are cached in the thread cache under the bare organization number.
                // Repeated calls in the same thread with the same number therefore return the same
                // node object, which the identity comparison with holdCompanyNode below relies on.
                IDNumberTreeNode entityNode = (IDNumberTreeNode) ThreadCache.get(entityNum, () -> queryEffectiveOrgNode(ctx, ctx.getMergeOrgId(), entityNum));
                if (entityNode == IDNumberTreeNode.NotFoundTreeNode) {
                    return Pair.onePair(Boolean.FALSE, String.format(ResManager.loadKDString("当前期间组织%1$s不可用。", "InvestServiceHelper_11", "fi-bcm-business", new Object[0]), entityNum));
                }
                if (fsConfig.contains(InvFsfetchType.COMMON_PARENT.getCode())) {
                    // Model switch: with the new common-parent calculation, the parent_child code
                    // is derived from the context's merge organization and the entity's path. The
                    // holder and investee are not consulted in that case.
                    if (ConfigServiceHelper.getBoolParam(ctx.getModelId(), "isUseNewCommonParentCal")) {
                        String parentDirectChild = AdjustCheckServiceHelper.getParentDirectChild(ctx.queryMergeOrg().getNumber(), entityNode.getLongNumber());
                        if (StringUtils.isEmpty(parentDirectChild) || "Entity".equals(parentDirectChild)) {
                            return Pair.onePair(Boolean.FALSE, ResManager.loadKDString("无法找到合适的父_子编码。", "InvestServiceHelper_14", "fi-bcm-business", new Object[0]));
                        }
                        return Pair.onePair(Boolean.TRUE, parentDirectChild);
                    }
                    IDNumberTreeNode holdCompanyNode = (IDNumberTreeNode) ThreadCache.get(holder, () -> queryEffectiveOrgNode(ctx, ctx.getMergeOrgId(), holder));
                    IDNumberTreeNode invCompanyNode = (IDNumberTreeNode) ThreadCache.get(invest, () -> queryEffectiveOrgNode(ctx, ctx.getMergeOrgId(), invest));
                    if (holdCompanyNode == IDNumberTreeNode.NotFoundTreeNode || invCompanyNode == IDNumberTreeNode.NotFoundTreeNode) {
                        return Pair.onePair(Boolean.FALSE, ResManager.loadKDString("投资或者被投资单位不存在。", "InvestServiceHelper_12", "fi-bcm-business", new Object[0]));
                    }
                    // When the entity is the holder itself, the common parent is taken between
                    // holder and investee. Otherwise it is taken between holder and entity.
                    String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(holdCompanyNode.getLongNumber(),
                            entityNode == holdCompanyNode ? invCompanyNode.getLongNumber() : entityNode.getLongNumber());
                    if (StringUtils.isEmpty(theSameParentLongNum) || "Entity".equals(theSameParentLongNum)) {
                        return Pair.onePair(Boolean.FALSE, ResManager.loadKDString("无法找到共同父级。", "InvestServiceHelper_13", "fi-bcm-business", new Object[0]));
                    }
                    // Only the last "!" segment of the common parent's long number, which is its
                    // own number, is passed on. From it the direct child on the entity's path is
                    // derived as the parent_child code.
                    theSameParentLongNum = AdjustCheckServiceHelper
                            .getParentDirectChild(theSameParentLongNum.substring(theSameParentLongNum.lastIndexOf("!") + 1), entityNode.getLongNumber());
                    if (StringUtils.isEmpty(theSameParentLongNum) || "Entity".equals(theSameParentLongNum)) {
                        return Pair.onePair(Boolean.FALSE, ResManager.loadKDString("无法找到合适的父_子编码。", "InvestServiceHelper_14", "fi-bcm-business", new Object[0]));
                    }
                    return Pair.onePair(Boolean.TRUE, theSameParentLongNum);
                }
                // 直接上级
                return Pair.onePair(Boolean.TRUE, entityNode.getParent_SonNumber());
            } catch (Throwable e) {
                return Pair.onePair(Boolean.FALSE, AdjustmentServiceHelper.toString_Adj(e));
            }
        }
        return Pair.onePair(Boolean.TRUE, entityNum);
    }

    /**
     * Maps the effective organization id found for number under pId, in the context's model,
     * scenario, year and period, back to its tree node. When nothing is found, the id passed to
     * MemberReader is 0.
     */
    public static IDNumberTreeNode queryEffectiveOrgNode(AbstractContext ctx, Long pId, String number) {
        return MemberReader.findEntityMemberById(ctx.getModelId(), queryEffectiveOrg(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), pId, number));
    }

    /**
     * 期间成员顺序影响因素
     */
    public static Long queryEffectiveOrg(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        // Returns the first id of the ordered list, so the ordering set by sortOrgByChangeType
        // decides which version of a duplicated number wins. An empty list gives 0.
        List<Long> effOrgList = queryEffectiveOrgList(modelId, scene, fyId, period, pId, number);
        return CollectionUtil.isEmpty(effOrgList) ? 0L : effOrgList.get(0);
    }

    /**
     * Returns every effective org id registered under the given member number below pId, in the
     * order produced by queryEffectiveOrgMapCache.
     */
    public static List<Long> queryEffectiveOrgList(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        return queryEffectiveOrgMapCache(modelId, scene, fyId, period, pId).get(number);
    }

    /**
     * Builds, once per thread for the given scenario, year, period and parent, a map from member
     * number to the effective org ids under that parent. The parent itself is always appended
     * under its own number, so a lookup of the parent's number finds pId.
     */
    public static Map<String, List<Long>> queryEffectiveOrgMapCache(Long modelId, Long scene, Long fyId, Long period, Long pId) {
        return BcmThreadCache.get("queryEffectiveOrg", scene, fyId, period, pId, () -> {
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, pId);
            FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scene, fyId, period).setAutoDelChild(false).setOpenSortedDictionary(true);
            Table<String, String, Boolean> mergeStructTable = getMergeStructInfoSetting(modelId, scene, fyId, period);
            Set<Long> children = parentNode.getAllChildrenIds();
            Set<Long> effectiveOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, children).keySet();
            // 合并架构控制
            effectiveOrgIds.removeIf(orgId -> {
                IDNumberTreeNode child = BcmThreadCache.findNodeById(modelNum, "Entity", orgId);
                Boolean isMergeStruct = mergeStructTable.get(child.getParent().getNumber(), child.getNumber());
                return isMergeStruct != null && !isMergeStruct;
            });
            //排除'不存在'和'非启用'组织
            EntityVersioningUtil.dealNonEffectiveChildren(modelId, children, effectiveOrgIds, HashBasedTable.create(), true);
            Map<String, List<Long>> resultMap = EntityVersioningUtil.sortOrgByChangeType(modelNum, parentNode.getNumber(), effectiveOrgIds, orgParam.getSortedDictionary());
            resultMap.computeIfAbsent(parentNode.getNumber(), key -> new ArrayList<>(1)).add(pId);
            return resultMap;
        });
    }

    /**
     * All change entries recorded against one investee company, without ordering.
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        return QueryServiceHelper.query("bcm_invchangeentry", INVCHANGEENTRY, qfBuilder.toArray());
    }

    /**
     * Change entries of one investee restricted to one account, ordered by change date so that
     * callers can accumulate them in time order.
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId, long accountId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        qfBuilder.add(new QFilter("account", "=", accountId));
        return QueryServiceHelper.query("bcm_invchangeentry", INVCHANGEENTRY, qfBuilder.toArray(), "changedate");
    }

    /**
     * Share relations of one investee within one share case.
     */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId, long shareCaseId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        qfBuilder.add("sharecase", "=", shareCaseId);
        return QueryServiceHelper.query("bcm_invsharerela", INVSHARERELA, qfBuilder.toArray());
    }

    /**
     * Share relations of one investee across every share case.
     */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        return QueryServiceHelper.query("bcm_invsharerela", INVSHARERELA, qfBuilder.toArray());
    }

    /**
     * All share relations of a model and share case, ordered by investment date. The model and
     * share-case filter is supplied by InvShareRelaService.
     */
    public static DynamicObjectCollection queryInvShareRelaByModelID(long modelId, long shareCaseId){
        QFBuilder qfBuilder = InvShareRelaService.getIsolationQFilter(modelId,shareCaseId);
        return QueryServiceHelper.query("bcm_invsharerela", INVSHARERELAFIELD,qfBuilder.toArray(),"investdate");
    }

    /**
     * Reads only the holder currency and investee currency columns of every share relation in the
     * model.
     */
    public static DynamicObjectCollection queryInvShareRelaECByModel(long modelId){
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model","=",modelId));
        return QueryServiceHelper.query("bcm_invsharerela", "holderec,invcompanycurrency",qfBuilder.toArray());
    }

    /**
     * Accounts configured as investment-change accounts for the model, with id, number and name.
     */
    public static DynamicObjectCollection getInvChangeAccountSetting(long modelId) {
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_invchangeacct",
            "account.id,account.number,account.name", new QFilter[] { new QFilter("model", "=", modelId) });
        return doc;
    }

    /**
     * Builds a display text from the first function of the formula. A parameter "A.x" supplies the
     * account number x, and a parameter "CT.y" supplies the change-type number y. The result is
     * the account name, followed by "|" and the change-type name when the model has a change-type
     * dimension. A later parameter with the same prefix overrides an earlier one.
     */
    public static String translateInvformla(String formula, long modelid) throws Exception {
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
        String aNumber = StringUtils.EMPTY;
        String atNumber = StringUtils.EMPTY;
        for (ParamItem paramItem : pair.p2.get(0).getParamList()) {
            int index = paramItem.toString().indexOf('.');
            // Parameters without a dot, or starting with one (index 0), are not dimension
            // references and are skipped.
            if (index > 0) {
                String dimNumber = paramItem.toString().substring(0, index);
                if (dimNumber.equals("A")) {
                    aNumber = paramItem.toString().substring(index + 1);
                } else if (dimNumber.equals("CT")) {
                    atNumber = paramItem.toString().substring(index + 1);
                }
            }
        }
        DynamicObject accountObj = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", modelid, aNumber);
        String result = accountObj.getString("name");
        if (MemberReader.isExistChangeTypeDimension(modelid)) {
            DynamicObject at = DimensionServiceHelper.queryMemberNameByNumber("bcm_changetypemembertree", modelid, atNumber);
            result = result + "|" + at.getString("name");
        }
        return result;
    }

    /**
     * Appends the parameter shortnumber.dimmem to every function in the formula except Inv, Esp
     * and Bn, then reassembles the text with fixFormulaIntoLetter. Example: shortnumber "C" and
     * dimmem "X" add the parameter "C.X". An empty or null formula is returned unchanged.
     */
    public static String addDimToFormula(String formula, String shortnumber, String dimmem) {
        if (StringUtils.isEmpty(formula)) {
            return formula;
        }
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
        try {
            pair = parser.parse(formula, coder);
        } catch (Exception ignored) {
        }
        List<String> formulas = new ArrayList<>(pair.p2.size());
        for (IFormula f : pair.p2) {
            ParamItem pi = new ParamItem(shortnumber + '.' + dimmem);
            if (!f.getName().equals(FormulaEnum.Inv.name()) && !f.getName().equals(FormulaEnum.Esp.name()) && !f.getName().equals(FormulaEnum.Bn
                    .name())) {
                f.getParamList().add(pi);
            }
            formulas.add(f.toString());
        }

        formula = ChkCheckServiceHelper.fixFormulaIntoLetter(formulas, pair.p1);
        return formula;
    }

    /**
     * Collects the mergedatasource of each row whose org is one of the copied nodes and is neither
     * submitted nor archived in the target period. It then hands that org-to-source map to
     * MergeControlHelper to store.
     */
    private static Object[] mergeNodeUpdate(List<DynamicObject> moduleList, Map<Long, String> numbers, Long mode, Long scenario, Long year, Long period) {
        Map<Long, String> data = new HashMap<>(16);
        Map<Long, McStatus> submitNode = filterSubmitNode(mode, scenario, year, period, new HashSet<>(numbers.keySet()));
        moduleList.forEach(e -> {
            Long orgId = e.getLong("org.id");
            if (numbers.containsKey(orgId) && !submitNode.containsKey(orgId)) {
                data.put(orgId, e.getString("mergedatasource"));
            }
        });
        return MergeControlHelper.saveMergeDataSet(mode, scenario, year, period, data);
    }

    /**
     * Keeps only organizations whose status in the given period is archived or submitted. Copy
     * routines use this map to skip those nodes.
     */
    public static Map<Long, McStatus> filterSubmitNode(Long model, Long scenario, Long year, Long period, Set<Long> orgIds) {
        Map<Long, McStatus> batchMcStatus = McStatus.batchGetMcStatus(model, orgIds, scenario, year, period);
        return batchMcStatus.entrySet().stream().filter(status -> status.getValue().getArchive().isArchive() || status.getValue().getFlow().isSubmit())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
    /**
     * Runs each copy module in copyModuleName order, driven by the Boolean flags in returnData. An
     * exception in one module is turned into a line in the exception list, and the other modules
     * still run. Returns (exception text, failure header, per-organization detail) as built by
     * buildResult.
     */
    public static kd.fi.bcm.common.Tuple<String, String, String> periodCopy(Map returnData, DynamicObject selectedNode, Long mode, Long scenario, Long year,
            Long period) {

        Table<String, InvCopyModuleEnum, Collection<String>> messageColl = HashBasedTable.create();
        List<String> exMsg = new ArrayList<>(16);
        Arrays.stream(copyModuleName).forEach(module -> {
            InvCopyModuleEnum moduleEnum = InvCopyModuleEnum.getModuleEnumBy(module);
            try {
                Boolean moduleFlag = (Boolean) returnData.get(module);
                Map<String, Set<String>> result = new HashMap<>(16);
                if (InvCopyModuleEnum.MERGE_STRUCT == moduleEnum) {
                    Boolean copyAllStructflag = (Boolean) returnData.get(InvCopyModuleEnum.COPY_ALL_STRUCT.type());
                    // The struct module runs when either its own flag or the copy-all-structure
                    // flag is set. A missing flag counts as false.
                    if (Boolean.TRUE.equals(moduleFlag) || Boolean.TRUE.equals(copyAllStructflag)) {
                        result = copyMergeInfo(returnData, selectedNode, module, mode, scenario, year, period, map -> copyMergerStruct(map));
                        // After a structure copy, both the thread-cache entry and the
                        // application-cache entry of the target period's merge-structure table are
                        // dropped. Later reads through getMergeStructInfoSetting in this thread
                        // then reload the copied rows.
                        String packKey = packMergeCacheKey("MergeStructInfoSetting", mode, scenario, year, period);
                        ThreadCache.remove(packKey);
                        clearMergeStructInfoSettingCache(mode, scenario, year, period);

                    }
                } else {
                    if (Boolean.TRUE.equals(moduleFlag)) {
                        result = copyMergeInfo(returnData, selectedNode, module, mode, scenario, year, period, map -> copyMergerModule(map));
                    }
                }
                // Failure reasons are stored per organization number and per module, so one
                // organization can collect reasons from several modules.
                result.forEach((k, v) -> {
                    messageColl.put(k, moduleEnum, v);
                });

            } catch (Exception e) {
                String msg = String.format(ResManager.loadKDString("股权复制%s异常。", "InvestServiceHelper_23", "fi-bcm-business", new Object[0]),
                        moduleEnum.text());
                exMsg.add(msg);
            }

        });
        return buildResult(messageColl, exMsg);
    }

    /**
     * Adds the localized "period not open" reason to each listed organization's set. A HashSet
     * keeps a reason from repeating when several modules report it.
     */
    private static void periodNotOpenTip(List<String> periodNotOpen, Map<String, Set<String>> resultMap) {
        for (String orgNumber : periodNotOpen) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16))
                    .add(ResManager.loadKDString("期间未开启", "InvestServiceHelper_16", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Adds the localized "no write permission" reason to each listed organization.
     */
    private static void noPermTip(List<String> noPermMergeList, Map<String, Set<String>> resultMap) {
        for (String orgNumber : noPermMergeList) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16))
                    .add(ResManager.loadKDString("无写入权限", "InvestServiceHelper_19", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Adds the localized "merge node submitted or archived" reason to each listed organization.
     */
    private static void submitTip(List<String> submitStatusList, Map<String, Set<String>> resultMap) {
        for (String orgNumber : submitStatusList) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16))
                    .add(ResManager.loadKDString("合并节点已提交或已归档", "InvestServiceHelper_20", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * With no failed organization, only the joined exception messages are returned and both other
     * parts are empty. Otherwise the header counts the failed organizations. The detail holds one
     * "org:" block per organization with module parts in InvCopyModuleEnum declaration order,
     * joined by ";". Example: org A failing in two modules gives
     * "A:<module1>复制失败（r1,r2）;<module2>复制失败（r3）".
     */
    private static kd.fi.bcm.common.Tuple<String, String, String> buildResult(Table<String, InvCopyModuleEnum, Collection<String>> messageColl, List<String> exceptionMsg) {
        Set<String> failOrg;
        if (messageColl.isEmpty() || CollectionUtil.isEmpty(failOrg = messageColl.rowKeySet())) {
            return new kd.fi.bcm.common.Tuple<>(String.join("\n\n", exceptionMsg), "", "");
        }
        String header = String.format(ResManager.loadKDString("%1$s 个组织复制失败。", "InvestServiceHelper_17", "fi-bcm-business", new Object[0]), failOrg.size());
        // 失败明细
        InvCopyModuleEnum[] copyModuleEnums = InvCopyModuleEnum.values();
        StringJoiner detailMsg = new StringJoiner("\n\n");
        for (String org : failOrg) {
            StringJoiner moduleMsg = new StringJoiner(";");
            for (InvCopyModuleEnum copyModuleEnum : copyModuleEnums) {
                Collection<String> failDetails = messageColl.get(org, copyModuleEnum);
                if (CollectionUtil.isEmpty(failDetails)) {
                    continue;
                }
                // 复制失败（%1$s）
                String text = copyModuleEnum.text();
                String details = ResManager.loadKDString("%1$s复制失败（%2$s）", "InvestServiceHelper_18", "fi-bcm-business",
                        new Object[0]);
                String format = String.format(details, text, String.join(",", failDetails));
                moduleMsg.add(format);
            }
            detailMsg.add(org + ":" + moduleMsg);
        }
        return new kd.fi.bcm.common.Tuple<>(String.join("\n\n", exceptionMsg), header, detailMsg.toString());
    }

    /**
     * 获取表单传过来复制方式下的所有满足条件的节点信息
     */

    private static Map<String, Set<String>> copyMergeInfo(Map<?, ?> returnData, DynamicObject selectedNode, String module, Long modelId,
            Long tarScenario, Long tarYear, Long tarPeriod, Consumer<Map<String, Object>> consumer) {
        // Narrows the candidate merge nodes to the ones that may be written in the target period,
        // then runs the module copy through the consumer. Only nodes effective in the target are
        // reported as period-not-open, no-permission or submitted. Ineffective nodes are dropped
        // from copyMerge without any message. The returned reasons are built before the consumer
        // runs, so an exception from the consumer loses them.
        String copyWay = (String) returnData.get("copyway");
        Set<Long> allChildren = new HashSet<>(16);
        // NODE_ONLY takes only the root's direct children; every other copy way takes all
        // descendants. These child ids are the candidate rows for a structure copy.
        Map<Long, String> mergeNodeId2Number = collectMergeNode(selectedNode, modelId, copyWay, root -> {
            if (InvCopyWayEnum.NODE_ONLY.type().equals(copyWay)) {
                allChildren.addAll(root.getChildrenIds());
            } else {
                allChildren.addAll(root.getAllChildren().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        });

        // 筛选合并视图下有效的合并节点
        Set<Long> tarEffectiveMerge = EntityVersioningUtil
                .filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(modelId, tarScenario, tarYear, tarPeriod, false, false),
                        new ArrayList<>(mergeNodeId2Number.keySet())).keySet();

        Set<String> periodOpenNumber = InvRelationSearchService
                .batchSelectPeriodStatusOpen(modelId, Sets.newHashSet(mergeNodeId2Number.values()), tarScenario, tarYear, tarPeriod, "datastatus");
        Set<Long> periodNotOpenMerge = mergeNodeId2Number.entrySet().stream().filter(entry -> tarEffectiveMerge.contains(entry.getKey()))
                .filter(entry -> !periodOpenNumber.contains(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
        List<String> periodNotOpen = mergeNodeId2Number.entrySet().stream().filter(entry -> periodNotOpenMerge.contains(entry.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList());

        //  所有具有写权限的节点
        Set<Long> havePermMerge = InvRelationSearchService.dealNoPermOrg(Sets.newHashSet(mergeNodeId2Number.keySet()), modelId);

        // 选中的组织无该情景下的写权限的合并节点
        List<Long> noPermMerge = mergeNodeId2Number.keySet().stream().filter(tarEffectiveMerge::contains).filter(id -> !havePermMerge.contains(id))
                .collect(Collectors.toList());
        List<String> noPermMergeList = mergeNodeId2Number.entrySet().stream().filter(entry -> noPermMerge.contains(entry.getKey())).map(Map.Entry::getValue)
                .collect(Collectors.toList());

        List<String> submitStatusList = new ArrayList<>(16);
        List<Long> finalSubmitStatus = new ArrayList<>(16);
        boolean structNotCheckSubmitStatus = ConfigServiceHelper.getBoolParam(modelId, "isStructNotCheckSubmitStatus");
        // The submitted check applies to the merge-node module always, and to the structure module
        // unless the model enables isStructNotCheckSubmitStatus. Both relation modules skip it.
        if (!InvCopyModuleEnum.INVEST_REF.type().equals(module) && !InvCopyModuleEnum.DYNAMICTYPE_REF.type().equals(module)
                && (!InvCopyModuleEnum.MERGE_STRUCT.type().equals(module) || !structNotCheckSubmitStatus)) {
            // 再次确认有效的合并架构下提交状态为已提交的合并节点
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, Sets.newHashSet(mergeNodeId2Number.keySet()), tarScenario, tarYear, tarPeriod);
            List<Long> submitStatus = mergeNodeId2Number.keySet().stream().filter(tarEffectiveMerge::contains)
                    .filter(id -> mcStatusMap.get(id).getFlow().isSubmit()).collect(Collectors.toList());
            submitStatusList = mergeNodeId2Number.entrySet().stream().filter(entry -> submitStatus.contains(entry.getKey())).map(Map.Entry::getValue)
                    .collect(Collectors.toList());

            finalSubmitStatus.addAll(submitStatus);
        }
        // A node is copied only if it is effective in the target, its period is open, it is
        // writable and it was not flagged as submitted.
        Map<Long, String> copyMerge = mergeNodeId2Number.entrySet().stream().filter(entry -> tarEffectiveMerge.contains(entry.getKey()))
                .filter(entry -> !periodNotOpenMerge.contains(entry.getKey())).filter(entry -> !noPermMerge.contains(entry.getKey()))
                .filter(entry -> !finalSubmitStatus.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // 将参数放入map
        Map<String, Object> tempParamMap = new HashMap<>(16);
        // The consumer reads these keys by name, so a rename here must be matched in
        // copyMergerStruct and copyMergerModule.
        tempParamMap.put("returnData", returnData);
        tempParamMap.put("allChildren", allChildren);
        tempParamMap.put("tarEffectiveMerge", tarEffectiveMerge);
        tempParamMap.put("periodNotOpenMerge", periodNotOpenMerge);
        tempParamMap.put("noPermMerge", noPermMerge);
        tempParamMap.put("submitStatus", finalSubmitStatus);
        tempParamMap.put("copyMerge", copyMerge);
        tempParamMap.put("modelId", modelId);
        tempParamMap.put("tarScenario", tarScenario);
        tempParamMap.put("tarYear", tarYear);
        tempParamMap.put("tarPeriod", tarPeriod);
        tempParamMap.put("module", module);

        Map<String, Set<String>> multimap = new HashMap<>(16);
        periodNotOpenTip(periodNotOpen, multimap);
        noPermTip(noPermMergeList, multimap);
        submitTip(submitStatusList, multimap);
        // 执行对应合并模块复制逻辑
        consumer.accept(tempParamMap);

        return multimap;
    }

    /**
     * 合并架构的复制
     */
    private static void copyMergerStruct(Map<String, Object> paramMap) {
        // Rebuilds the target period's merge-structure rows for every child whose parent passed
        // the copy filters. The source rows come from the scenario, year and period in returnData.
        // isMergeInfoStruct is true only when the model enables isMergeInfoStruct and
        // copy-all-structure is ticked. Any failure is logged and rethrown as a KDBizException,
        // which periodCopy reports as a module error.
        try {
            Set<Long> allChildren = (Set<Long>) paramMap.get("allChildren");
            Set<Long> tarEffectiveMerge = (Set<Long>) paramMap.get("tarEffectiveMerge");
            Set<Long> periodNotOpenMerge = (Set<Long>) paramMap.get("periodNotOpenMerge");
            List<Long> noPermMerge = (List<Long>) paramMap.get("noPermMerge");
            List<Long> submitStatus = (List<Long>) paramMap.get("submitStatus");
            Map<Long, String> copyMerge = (Map<Long, String>) paramMap.get("copyMerge");
            Long modelId = (Long) paramMap.get("modelId");
            Long tarScenario = (Long) paramMap.get("tarScenario");
            Long tarYear = (Long) paramMap.get("tarYear");
            Long tarPeriod = (Long) paramMap.get("tarPeriod");
            Map<?, ?> returnData = (Map<?, ?>) paramMap.get("returnData");
            Long fromSceneId = (Long) returnData.get("sceneId");
            Long fromYearId = (Long) returnData.get("yearId");
            Long fromPeriodId = (Long) returnData.get("periodId");
            Boolean copyAllStruct = (Boolean) returnData.get(InvCopyModuleEnum.COPY_ALL_STRUCT.type());
            copyAllStruct = Objects.isNull(copyAllStruct) ? Boolean.FALSE : copyAllStruct;

            //查询配置表已经配好的合并架构信息
            Table<String, String, DynamicObject> srcMergeStrSetting = queryMergeStructInfoSetting(modelId, fromSceneId, fromYearId, fromPeriodId,
                    copyMerge.values());
            Set<Long> srcEffectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                            new FilterOrgStructParam(modelId, fromSceneId, fromYearId, fromPeriodId, false, false), new ArrayList<>(allChildren))
                    .keySet();
            Set<Long> tarEffectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                            new FilterOrgStructParam(modelId, tarScenario, tarYear, tarPeriod, false, false), new ArrayList<>(allChildren))
                    .keySet();

            List<DynamicObject> resultDyList = new ArrayList<>(allChildren.size());
            Map<Long, List<DynamicObject>> orgpnumberMap = new HashMap<>(16);
            // 遍历所有子节点
            for (Long child : allChildren) {
                IDNumberTreeNode childNode = MemberReader.findEntityMemberById(modelId, child);
                IDNumberTreeNode parent = childNode.getParent();
                Long parentId = parent.getId();
                // 目标情景下,期间有效的 并且有写入权限,提交状态是未提交的合并节点 且又属于上面allChildren的合并节点
                if (tarEffectiveMerge.contains(parentId) && !periodNotOpenMerge.contains(parentId) && !noPermMerge.contains(parentId) && !submitStatus
                        .contains(parentId)) {
                    DynamicObject newMergeStructDy = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo");
                    newMergeStructDy.set("model", modelId);
                    newMergeStructDy.set("scenario", tarScenario);
                    newMergeStructDy.set("year", tarYear);
                    newMergeStructDy.set("period", tarPeriod);
                    newMergeStructDy.set("orgpnumber", parent.getNumber());
                    newMergeStructDy.set("orgnumber", childNode.getNumber());

                    DynamicObject oldMergeStructDy = srcMergeStrSetting.get(parent.getNumber(), childNode.getNumber());
                    // With no source row: copy-all marks children effective in the source as
                    // merged, and children effective only in the target as not merged; otherwise
                    // the child is skipped. With a source row, it is copied unless copy-all is off
                    // and the child is not effective in the target.
                    boolean isMergeInfoStruct = ConfigServiceHelper.getBoolParam(modelId, "isMergeInfoStruct") ?
                            copyAllStruct :
                            false;
                    if (oldMergeStructDy == null) {
                        // 如果【复制所有构架】已勾选，当 原合并架构没设置时，(原视图架构中不丢失，经过筛选后的本视图的原情景年期间有效组织)置是，否则置否
                        // 如果【复制所有构架】未勾选，不复制构架
                        if (isMergeInfoStruct) {
                            if (srcEffectiveOrg.contains(child)) {
                                newMergeStructDy.set("ismerge", true);
                            } else if (tarEffectiveOrg.contains(child)) {
                                newMergeStructDy.set("ismerge", false);
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        // 存在合并构架信息的需要按照如下规则处理
                        // 【复制所有构架】已勾选 || （【复制所有构架】没勾选，本视图原情景年期间有效）直接以原来的合并构架信息为准(除期间，情景外的所有字段)
                        // 【复制所有构架】没勾选，本视图原情景年期间无效，不予复制
                        if (!isMergeInfoStruct && !tarEffectiveOrg.contains(child)) {
                            continue;
                        }
                        newMergeStructDy.set("ismerge", oldMergeStructDy.get("ismerge"));
                        newMergeStructDy.set("mergemethod", oldMergeStructDy.get("mergemethod"));
                        newMergeStructDy.set("userdefined1", oldMergeStructDy.get("userdefined1"));
                        newMergeStructDy.set("userdefined2", oldMergeStructDy.get("userdefined2"));
                        newMergeStructDy.set("userdefined3", oldMergeStructDy.get("userdefined3"));
                    }
                    resultDyList.add(newMergeStructDy);
                    // Grouping the new rows by parent lets each parent be compared as a whole
                    // against its current effective children.
                    orgpnumberMap.computeIfAbsent(parentId, parentKey -> new ArrayList<>(16)).add(newMergeStructDy);
                }
            }

            Set<Long> parentIdsTotal = new HashSet<>(16);
            // Change detection runs before the transaction below rewrites the rows, so it compares
            // the new rows with the target structure as currently stored. A changed parent,
            // together with all of its ancestors, is collected for a calculation-status update.
            // Parents that received no new rows are not checked.
            orgpnumberMap.entrySet().stream().forEach(entry -> {
                boolean changed = checkMergeStructChanged(modelId, tarScenario, tarYear, tarPeriod, entry.getKey(), entry.getValue());
                if (changed) {
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, entry.getKey());
                    DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(), false);
                    Set<Long> parentIds = orgParents.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                    parentIds.add(entry.getKey());
                    parentIdsTotal.addAll(parentIds);
                }
            });

            // Delete, save, cache clearing and calculation-status update run together in a new
            // transaction. Rows of every copied parent are deleted even when nothing new is saved
            // for it, which leaves that parent with no structure rows in the target.
            PlatUtil.executeWithTXNew(tx -> {
                //执行复制之前,先删除 目标情景，目标年，目标期间的合并构架,避免脏数据
                QFBuilder baseQf = new QFBuilder("model", "=", modelId);
                baseQf.add("scenario", "=", tarScenario);
                baseQf.add("year", "=", tarYear);
                baseQf.add("period", "=", tarPeriod);
                baseQf.add("orgpnumber", "in", copyMerge.values());
                DeleteServiceHelper.delete("bcm_mergestructinfo", baseQf.toArray());
                if (!resultDyList.isEmpty()) {
                    SaveServiceHelper.save(resultDyList.toArray(new DynamicObject[] {}));
                    clearMergeStructInfoSettingCache(modelId, tarScenario, tarYear, tarPeriod);
                }
                if (CollectionUtils.isNotEmpty(parentIdsTotal)) {
                    MergeStatusHelper.batchUpdateCalcStatus(modelId, tarScenario, tarYear, tarPeriod, parentIdsTotal);
                }
            });

        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("股权复制合并架构信息异常：%s", "InvestServiceHelper_21", "fi-bcm-business", new Object[0]),
                    ThrowableHelper.printError(e));
            log.error(msg);
            throw new KDBizException(msg);
        }

    }

    /**
     * Returns the id-to-number map of merge nodes covered by the copy way, and passes the root of
     * that range to the consumer. ENTITY_AND_SUB starts from the model's "Entity" root whatever
     * node was selected. NODE_AND_SUB starts from the selected node. Any other way covers only the
     * selected node. In the first two cases the root itself is added to the map.
     */
    private static Map<Long, String> collectMergeNode(DynamicObject selectedNode, Long modelId, String copyWay, Consumer<IDNumberTreeNode> rootNodeConsumer) {
        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, selectedNode.getLong("id"));
        Map<Long, String> mergeNodeId2Number;
        if (InvCopyWayEnum.ENTITY_AND_SUB.type().equals(copyWay)) {
            mergeNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), "Entity");
            mergeNodeId2Number = mergeNode.getAllChildren(1).stream()
                    .collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getNumber));
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        } else if (InvCopyWayEnum.NODE_AND_SUB.type().equals(copyWay)) {
            mergeNodeId2Number = mergeNode.getAllChildren(1).stream()
                    .collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getNumber));
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        } else {
            mergeNodeId2Number = new HashMap<>(2);
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        }
        return mergeNodeId2Number;
    }

    /**
     * 集团动态股比和合并节点的复制
     */
    private static void copyMergerModule(Map<String, Object> paramMap) {
        // Copies the rows of the module's entity from the source scenario, year and period onto
        // the target ones. The source rows are filtered by setInvModuleQFilter. Clones get the
        // target period ids, the current user as modifier and the current time. Any failure is
        // logged and rethrown as a KDBizException for periodCopy to report.
        try {
            Map<?, ?> returnData = (Map<?, ?>) paramMap.get("returnData");
            Long fromSceneId = (Long) returnData.get("sceneId");
            Long fromYearId = (Long) returnData.get("yearId");
            Long fromPeriodId = (Long) returnData.get("periodId");
            Map<Long, String> copyMerge = (Map<Long, String>) paramMap.get("copyMerge");
            Long modelId = (Long) paramMap.get("modelId");
            Long tarScenario = (Long) paramMap.get("tarScenario");
            Long tarYear = (Long) paramMap.get("tarYear");
            Long tarPeriod = (Long) paramMap.get("tarPeriod");
            String module = (String) paramMap.get("module");
            QFBuilder baseqf = new QFBuilder("model", "=", modelId);
            baseqf.add("scenario", "=", fromSceneId);
            baseqf.add("year", "=", fromYearId);
            baseqf.add("period", "=", fromPeriodId);
            QFBuilder moduleQf = new QFBuilder();
            QFBuilder moduleDelQf = new QFBuilder();
            List<DynamicObject> moduleList = new ArrayList<>(10);
            Date now = new Date();
            long userId = RequestContext.get().getCurrUserId();

            setInvModuleQFilter(moduleQf, moduleDelQf, module, copyMerge, modelId);

            Collection<DynamicObject> moduleData = BusinessDataServiceHelper
                    .loadFromCache(InvCopyModuleEnum.getModuleEnumBy(module).entityName(), moduleQf.and(baseqf).toArray()).values();
            moduleData.forEach(s -> {
                DynamicObject target = (DynamicObject) OrmUtils.clone(s, false, true);
                target.set("scenario_id", tarScenario);
                target.set("year_id", tarYear);
                target.set("period_id", tarPeriod);
                if (module.equals(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
                    // The dynamic change-type entity stores its modifier in modifierid; the other
                    // module entities use modifier.
                    target.set("modifierid", userId);
                } else {
                    target.set("modifier", userId);                }
                target.set("modifytime", now);
                moduleList.add(target);
            });
            //删除目标情景,目标年，目标期间特定组织的模版数据
            QFBuilder qfDelete = new QFBuilder("model", "=", modelId);
            qfDelete.add("scenario", "=", tarScenario);
            qfDelete.add("year", "=", tarYear);
            qfDelete.add("period", "=", tarPeriod);
            // Merge nodes are not deleted and re-saved as entity rows. Existing target rows whose
            // org number was not copied from the source are added with mergedatasource "1". The
            // combined list is passed to mergeNodeUpdate, which stores the data sources of
            // unsubmitted copied orgs.
            if (module.equals(InvCopyModuleEnum.MERGE_NODE.type())) {

                Collection<DynamicObject> currData = BusinessDataServiceHelper.loadFromCache(InvCopyModuleEnum.getModuleEnumBy(module).entityName(), moduleDelQf.and(qfDelete).toArray()).values();
                //差集：取出来的旧组织节点中不包含刚才复制过来的节点的信息
                List<DynamicObject> diffList = currData.stream().filter(c -> !moduleList.stream().map(m -> m.get("org.number")).collect(Collectors.toList()).contains(c.get("org.number"))).collect(Collectors.toList());
                //对差集中的组织设置为未计算
                diffList.forEach(diff -> {diff.set("mergedatasource","1");});
                moduleList.addAll(diffList);
                //动态更新合并节点的状态
                mergeNodeUpdate(moduleList, copyMerge, modelId, tarScenario, tarYear, tarPeriod);

            } else {
                // When the source has no rows for the relation modules, the target rows are left
                // untouched instead of being deleted.
                if (!moduleList.isEmpty()) {
                    moduleList.forEach(investref->{
                        //股权复制时将股比方案置为0
                        investref.set("sharecase", 0L);
                        // Entries of effecttemp with no template are removed before saving, so
                        // only entries that reference a template are copied.
                        DynamicObjectCollection colls =  investref.getDynamicObjectCollection("effecttemp");
                        Iterator<DynamicObject> iterator = colls.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject coll = iterator.next();
                            DynamicObject tempid = coll.getDynamicObject("temp");
                            if (Objects.isNull(tempid)) {
                                iterator.remove();
                            }
                        }
                    });

                    // Existing target rows are deleted before the clones are saved. The delete
                    // filter also matches the copied nodes' own ids, while the read filter matches
                    // only the non-shared storage ids.
                    DeleteServiceHelper.delete(InvCopyModuleEnum.getModuleEnumBy(module).entityName(), moduleDelQf.and(qfDelete).toArray());
                    SaveServiceHelper.save(moduleList.toArray(new DynamicObject[]{}));
                }
            }
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("股权复制合并节点或股比关系信息异常：%s", "InvestServiceHelper_22", "fi-bcm-business", new Object[0]),
                    ThrowableHelper.printError(e));
            log.error(msg);
            throw new KDBizException(msg);
        }
    }

    /**
     * Sets the read filter (moduleQf) and the delete filter (moduleDelQf) for one module. Reads
     * use only the non-shared member ids of the copied numbers. Deletes use those ids together
     * with the copied node ids, so target rows kept under either id are cleared. Example: dynamic
     * change-type relations read only the group change-type level but delete both that level and
     * the detail level.
     */
    private static void setInvModuleQFilter(QFBuilder moduleQf, QFBuilder moduleDelQf, String module, Map<Long, String> numbers, Long mode) {
        Set<Long> storageIds = selectStorageIds(numbers.values(), mode);
        HashSet<Long> allIds = Sets.newHashSet(numbers.keySet());
        allIds.addAll(storageIds);

        if (module.equals(InvCopyModuleEnum.MERGE_NODE.type())) {
            moduleQf.add("org", "in", storageIds);
            moduleDelQf.add("org", "in", allIds);
        } else if  (module.equals(InvCopyModuleEnum.MERGE_STRUCT.type())) {
            moduleQf.add("orgpnumber", "in", numbers.values());
            moduleDelQf.add("orgpnumber", "in", numbers.values());
        }else if (module.equals(InvCopyModuleEnum.INVEST_REF.type())) {
            moduleQf.add("orgunit", "in", storageIds);
            moduleDelQf.add("orgunit", "in", allIds);
        } else if (module.equals(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
            moduleQf.add("merge", "in", storageIds);
            moduleDelQf.add("merge", "in", allIds);
            moduleQf.add("level","=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
            moduleDelQf.add("level","in", Arrays.asList(InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode(), InvDynamicStockRatioConstant.LevelEnum.detail.getCode()));
        }
    }

    /**
     * Returns the ids of entity members in the model whose number is in numbers and whose storage
     * type is not SHARE. A number with no such member contributes nothing.
     */
    public static Set<Long> selectStorageIds(Collection<String> numbers, Long mode) {
        Set<Long> ids = new HashSet<>(numbers.size());
        QFBuilder qf = new QFBuilder("model", "=", mode);
        qf.add("number", "in", numbers);
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObjectCollection storageIds = QueryServiceHelper.query("bcm_entitymembertree", "id", qf.toArray());
        storageIds.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * 查询合并结构配置信息
     */
    public static Table<String, String, DynamicObject> queryMergeStructInfoSetting(Long modelId, Long sceneId, Long fyId, Long periodId,
            Collection<String> pNumberSet) {
        // Loads the stored merge-structure rows of one scenario, year and period into a table
        // keyed by parent number and child number. A null pNumberSet loads every parent. When two
        // rows share both numbers, the later row replaces the earlier one.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scenario", "=", sceneId);
        qfBuilder.add("year", "=", fyId);
        qfBuilder.add("period", "=", periodId);
        if (pNumberSet != null) {
            qfBuilder.add("orgpnumber", "in", pNumberSet);
        }

        DynamicObjectCollection mergeStructDys = QueryServiceHelper.query("bcm_mergestructinfo",
                "orgnumber,orgpnumber,ismerge,mergemethod,userdefined1,userdefined2,userdefined3", qfBuilder.toArray());
        Table<String, String, DynamicObject> tmpSetting = HashBasedTable.create();
        for (DynamicObject mergeStruct : mergeStructDys) {
            tmpSetting.put(mergeStruct.getString("orgpnumber"), mergeStruct.getString("orgnumber"), mergeStruct);
        }
        return tmpSetting;
    }

    /**
     * 获取合并结构配置信息
     */
    public static Table<String, String, Boolean> getMergeStructInfoSetting(Long modelId, Long sceneId, Long fyId, Long periodId) {
        // Same table as queryMergeStructInfoSetting, reduced to the ismerge flag and loaded for
        // all parents. It is cached through get under the key
        // "V1.0_MergeStructInfoSetting_model_scene_year_period". A missing cell means no setting
        // was stored, which readers treat as not excluded.
        String packKey = packMergeCacheKey("MergeStructInfoSetting", modelId, sceneId, fyId, periodId);
        return get(packKey, () -> {
            Table<String, String, Boolean> tmpSetting = HashBasedTable.create();
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.add("scenario", "=", sceneId);
            qfBuilder.add("year", "=", fyId);
            qfBuilder.add("period", "=", periodId);

            try (DataSet ds = QueryServiceHelper.queryDataSet(packKey, "bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge",
                    qfBuilder.toArray(), null)) {
                ds.forEachRemaining(p -> tmpSetting.put(p.getString("orgpnumber"), p.getString("orgnumber"), p.getBoolean("ismerge")));
            }
            return tmpSetting;
        });
    }

    /**
     * Drops only the application-cache copy of the merge-structure table. A value already held in
     * the current thread's cache is not touched; periodCopy removes that entry itself.
     */
    public static void clearMergeStructInfoSettingCache(Long modelId, Long sceneId, Long fyId, Long periodId) {
        AppCacheServiceHelper.remove(packMergeCacheKey("MergeStructInfoSetting", modelId, sceneId, fyId, periodId));
    }

    /**
     * Maps each change-type number to the change value of its related change type when that
     * related type is among the loaded models, and otherwise to its own change value. Example:
     * type X related to Y yields Y's change for key X.
     */
    public static Map<String, String> getInvChangetypeSetting(Long modelId) {
        //相关变动类型
        Map<String, ChangeTypeModel> invChatyModels = getInvChangetypeModel(modelId);
        return getInvChangetypeModel(modelId).entrySet().stream().collect(Collectors
                .toMap(Map.Entry::getKey, p -> invChatyModels.getOrDefault(p.getValue().relatedChangeType(), p.getValue()).change()));
    }

    /**
     * Builds, and caches per model, an ordered map of enabled change types by number. Sorting is
     * by dseq, where a seq of 0 counts as the seq of the initNewlyAdded type, with default types
     * first on ties. Seqs are then renumbered from 1 in that order. Example: seqs 0, 2 and 5, with
     * the new-add type at 2, sort as 2, 2, 5 and become 1, 2, 3.
     */
    public static Map<String, ChangeTypeModel> getInvChangetypeModel(Long modelId) {
        String packKey = packMergeCacheKey("InvCngtypeSet", modelId, null, null, null);
        return get(packKey, () -> {
            Map<String, DynamicObject> invChangetypeDyMap = queryInvChangetypeDy(modelId);
            Map<String, ChangeTypeModel> invChangetypeSettingMap = new LinkedHashMap<>(invChangetypeDyMap.size());
            ChangeTypeModel addNewModel = new ChangeTypeModel(invChangetypeDyMap.get(OrgBizChangeTypeEnum.initNewlyAdded.getCode()));
            Comparator<ChangeTypeModel> dseqComparator = Comparator.comparingInt(p -> p.seq() == 0 ? addNewModel.seq() : p.seq());
            Comparator<ChangeTypeModel> defaultComparator = Comparator.comparingInt(p -> p.isdefault() ? 0 : 1);
            AtomicInteger seqAto = new AtomicInteger(0);
            invChangetypeDyMap.values().stream().map(ChangeTypeModel::new).sorted(dseqComparator.thenComparing(defaultComparator)).collect(Collectors.toList())
                    .forEach(p -> {
                        p.setSeq(seqAto.incrementAndGet());
                        invChangetypeSettingMap.put(p.number(), p);
                    });
            return invChangetypeSettingMap;
        });
    }

    /**
     * Loads enabled change types of the model into a map by number. Rows are ordered by model
     * descending, and computeIfAbsent keeps the first row for a number, so later duplicates are
     * ignored.
     */
    public static Map<String, DynamicObject> queryInvChangetypeDy(Long modelId) {
        QFilter filter = new QFilter("enable", "=", "1").and("model", "=", modelId);
        DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load("bcm_invchangetype",
                "relatedchangetype.number,id,name,number,isdefault,change,dseq", filter.toArray(), "model desc");
        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.length);
        for (DynamicObject invChangeType : invChangeTypes) {
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString("number"), key -> invChangeType);
        }
        return invChangetypeSettingMap;
    }

    /**
     * Drops the application-cache entry read by getInvChangetypeModel for this model.
     */
    public static void clearInvChangetypeSettingCache(Long modelId) {
        AppCacheServiceHelper.remove(packMergeCacheKey("InvCngtypeSet", modelId, null, null, null));
    }


    /**
     * 合并节点控制 从pId向下不能有虚拟的合并节点
     */
    public static boolean checkOrgAccessFromPath(Long modelId, Long sceneId, Long fyId, Long periodId, long pId, long id) {
        // 查询合并结构配置信息
        Table<String, String, Boolean> mergeStructInfo = getMergeStructInfoSetting(modelId, sceneId, fyId, periodId);
        // Walks the org's long number from the org itself up toward pNode, checking each
        // parent-to-child link in the merge-structure table, and stops at pNode or at the first
        // link marked false. Example: path Entity!A!B!C with pNode A checks (B,C), then (A,B),
        // then stops at A. The result is false only when the last checked link was stored as
        // false.
        Boolean isEffective = null;
        // 合并组织节点
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, id);
        // 合并组织父节点
        IDNumberTreeNode pNode = MemberReader.findEntityMemberById(modelId, pId);
        String[] orgPath = orgNode.getLongNumber().split("!");
        for (int i = orgPath.length - 1; i > 0; i--) {
            if (pNode.getNumber().equals(orgPath[i])) {
                break;
            }
            isEffective = mergeStructInfo.get(orgPath[i - 1], orgPath[i]);
            if (isEffective != null && !isEffective) {
                break;
            }
        }
        return isEffective == null || isEffective;
    }

    /**
     * Effective dynamic share-ratio rows (status "0") at level 2 for the given period and merge
     * node.
     */
    public static DynamicObjectCollection queryEffDynamicShareRela(Long sceneId, Long fyId, Long periodId, Long mergeId) {
        QFBuilder qb = new QFBuilder("status", "=", "0");
        qb.add("level", "=", 2);
        return queryDynamicShareRela(sceneId, fyId, periodId, mergeId, qb);
    }

    /**
     * Rows of the same level marked with status "1", which are the deleted entries of the dynamic
     * share-ratio list.
     */
    public static DynamicObjectCollection queryDynamicShareRelaDeleteList(Long sceneId, Long fyId, Long periodId, Long mergeId) {
        QFBuilder qb = new QFBuilder("status", "=", "1");
        qb.add("level", "=", 2);
        return queryDynamicShareRela(sceneId, fyId, periodId, mergeId, qb);
    }

    /**
     * Shared query on bcm_dynamicstockratio for one scenario, year and period. A null mergeId
     * leaves out the merge-node filter, and a null extra filter adds nothing. Rows are ordered by
     * level, then seqnum.
     */
    public static DynamicObjectCollection queryDynamicShareRela(Long sceneId, Long fyId, Long periodId, Long mergeId, QFBuilder otherQFilter) {
        QFBuilder qb = new QFBuilder("scenario", "=", sceneId);
        qb.add("scenario", "=", sceneId);
        qb.add("year", "=", fyId);
        qb.add("period", "=", periodId);
        if (mergeId != null) {
            qb.add("merge", "=", mergeId);
        }
        if (otherQFilter != null) {
            qb.add(otherQFilter.toList());
        }
        return QueryServiceHelper.query("bcm_dynamicstockratio", "shareholder,investeecompany,invchangetype,openscale,changescale,sharescale,"
                + "confirmopenscale,confirmchangescale,confirmsharescale,investdate,investammount,sharecase,modifytime,modifierid", qb.toArray(),
                "level,seqnum");
    }

    /**
     * Two-level cache. The thread cache is checked first. On a miss there, the value comes from
     * the application cache as a Base64 serialized string, or from the loader when that is absent.
     * A non-null loader result is written back to the application cache. A string that cannot be
     * deserialized is evicted, and the loader result is returned without being stored again.
     */
    public static <T> T get(String packKey, CacheLoader<T> loader) {
        return ThreadCache.get(packKey, () -> {
            String cacheStr = (String) AppCacheServiceHelper.get(packKey);
            if (cacheStr == null) {
                T t = loader.load();
                if (t != null) {
                    AppCacheServiceHelper.put(packKey, SerializationUtils.serializeToBase64(t));
                }
                return t;
            }
            try {
                return SerializationUtils.deSerializeFromBase64(cacheStr);
            } catch (Throwable parseError) {
                AppCacheServiceHelper.remove(packKey);
                return loader.load();
            }
        });
    }

    /**
     * Joins the parts with "_" and skips null parts. Example: sign "InvCngtypeSet", model 5 and
     * three nulls give "V1.0_InvCngtypeSet_5". With all ids set it gives
     * "V1.0_MergeStructInfoSetting_5_7_8_9".
     */
    public static String packMergeCacheKey(String sign, Long modelId, Long sceneId, Long fyId, Long periodId) {
        StringJoiner sb = new StringJoiner("_");
        sb.add("V1.0");
        sb.add(sign);
        sb.add(modelId.toString());
        if (sceneId != null) {
            sb.add(sceneId.toString());
        }
        if (fyId != null) {
            sb.add(fyId.toString());
        }
        if (periodId != null) {
            sb.add(periodId.toString());
        }
        return sb.toString();
    }

    /**
     * 动态股权关系查询
     */
    public static DynamicObjectCollection queryDynamicShareRelation(long modelId, ReportTypeEnum reportType, Long mergeId,
            long sceneId, long yearId, long periodId) {

        // Queries effective (status "0") dynamic share-ratio rows of levels 2 and 3 for a merge
        // node. A shared node is replaced by the node it was copied from. The report type sets the
        // period range: ALL uses every enabled period up to the year's latest leaf under periodId;
        // YEAR uses that range only within the current year; MONTH uses the enabled leaves under
        // periodId. Any other type adds no year or period filter.
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("scenario", "=", sceneId);
        qb.add("status", "=", "0");
        qb.add("level", "in", Sets.newHashSet(2, 3));
        //如果是共享节点,查询共享来源节点数据
        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, mergeId);
        if (mergeNode.isShare()){
            mergeId = mergeNode.getCopyfromId();
        }
        qb.add("merge", "=", mergeId);

        // 查询有效的期间
        Set<IDNumberTreeNode> periods = getEffectivePeriod(modelId, sceneId);
        Set<String> enablePeriods = periods.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());

        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        if (ReportTypeEnum.ALL == reportType) {
            //全部,查询所有有效的节点
            Set<IDNumberTreeNode> periodNodes = getEffectLeafPeriod(modelId, enablePeriods, periodId);
            List<IDNumberTreeNode> maxPeriodList = getMaxPeriod(yearNum, periodNodes);
            if (CollectionUtils.isEmpty(maxPeriodList)) {
                throw new KDBizException(ResManager.loadKDString("没有找到财年[%1$s]有效的最大期间，请检查情景的适用期间配置。",
                        "InvestServiceHelper_10", "fi-bcm-business", new Object[0]));
            }

            Map<Long, Set<Long>> queryYearPeriodIds = getQueryYearPeriodIds(modelId, yearNum, enablePeriods, maxPeriodList, false);
            QFilter qf = null;
            // One (year = y and period in ids) condition per year is OR-ed together, so rows from
            // earlier years are matched only against that year's enabled periods.
            for (Map.Entry<Long, Set<Long>> kv : queryYearPeriodIds.entrySet()) {
                QFilter temp = new QFilter("year", "=", kv.getKey()).and("period", "in", kv.getValue());
                if (qf == null) {
                    qf = temp;
                } else {
                    qf = qf.or(temp);
                }
            }
            qb.add(qf);

        } else if (ReportTypeEnum.YEAR == reportType) {
            //本财年
            Set<IDNumberTreeNode> periodNodes = getEffectLeafPeriod(modelId, enablePeriods, periodId);
            List<IDNumberTreeNode> maxPeriodList = getMaxPeriod(yearNum, periodNodes);
            if (CollectionUtils.isEmpty(maxPeriodList)) {
                throw new KDBizException(ResManager.loadKDString("没有找到财年[%1$s]有效的最大期间，请检查情景的适用期间配置。",
                        "InvestServiceHelper_10", "fi-bcm-business", new Object[0]));
            }

            //查询IN 财年和期间
            Map<Long, Set<Long>> queryYearPeriodIds = getQueryYearPeriodIds(modelId, yearNum, enablePeriods, maxPeriodList, true);
            //查询本财年的最大期间节点
            QFilter currentQfilter = new QFilter("year", "=", yearId)
                    .and("period", "in", queryYearPeriodIds.get(yearId));
            qb.add(currentQfilter);
        } else if (ReportTypeEnum.MONTH == reportType) {
            //本期
            qb.add(new QFilter("year", "=", yearId));
            qb.add(new QFilter("period", "in", getEffectLeafPeriod(modelId, enablePeriods, periodId)
                    .stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet())));
        }

        return QueryServiceHelper.query("bcm_dynamicstockratio",
                "id,seqnum,level,scenario,year,year.number,year.name,period,period.number,period.name,period.expmonth,period.expday,shareholder.id,shareholder.number as shareholdernumber,shareholder.name as shareholdername,investeecompany.id,investeecompany.number as investeecompanynumber,investeecompany.name as investeecompanyname,"
                        + "invchangetype.id,invchangetype.name as invchangetypename,openscale,changescale,sharescale,confirmopenscale,confirmchangescale,confirmsharescale,"
                        + "investdate,modifytime,modifierid.name as modifier", qb.toArray());
    }

    /**
     * 获取财年包含的期间ID
     *
     * @param modelId         体系
     * @param yearNum         财年
     * @param enablePeriods   启用的有效期间
     * @param maxPeriodNodes  最大期间节点
     * @param isGetCurrentYearPeriod 是否只取本财年的期间
     */
    private static Map<Long, Set<Long>> getQueryYearPeriodIds(long modelId,
            String yearNum,
            Set<String> enablePeriods, List<IDNumberTreeNode> maxPeriodNodes, boolean isGetCurrentYearPeriod) {
        // Starting from the first max period, steps back one period at a time and collects the
        // enabled periods per year id. In this code the helper's array holds a year number at
        // index 0 and a period number at index 1. Current-year mode stops when the year changes;
        // the other mode continues across years until the helper returns a null. The max periods
        // are then always added to the current year.
        Map<Long, Set<Long>> result = new HashMap<>(16);
        IDNumberTreeNode periodNode = maxPeriodNodes.get(0);
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNum, yearNum);

        if (isGetCurrentYearPeriod) {
            String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, periodNode.getNumber(), true);
            while (yearNum.equals(lastPeriodIncludeYear[0])) {
                IDNumberTreeNode node = MemberReader.findPeriodMemberByNum(modelNum, lastPeriodIncludeYear[1]);
                if (enablePeriods.contains(node.getNumber())) {
                    result.computeIfAbsent(yearNode.getId(), k -> new HashSet<>(16)).add(node.getId());
                }
                lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, lastPeriodIncludeYear[1], true);
            }
        } else {
            String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, periodNode.getNumber(), true);
            while (lastPeriodIncludeYear[0] != null && lastPeriodIncludeYear[1] != null) {
                IDNumberTreeNode perNode = MemberReader.findPeriodMemberByNum(modelNum, lastPeriodIncludeYear[1]);
                if (enablePeriods.contains(perNode.getNumber())) {
                    IDNumberTreeNode tempYearNode = MemberReader.findFyMemberByNum(modelNum, lastPeriodIncludeYear[0]);
                    result.computeIfAbsent(tempYearNode.getId(), k -> new HashSet<>(16)).add(perNode.getId());
                }
                lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, lastPeriodIncludeYear[0], lastPeriodIncludeYear[1], true);
            }
        }
        //添加本财年的最大期间
        result.computeIfAbsent(yearNode.getId(), k -> new HashSet<>(16)).addAll(
                maxPeriodNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        return result;
    }

    /**
     * 获取财年中有效的最大期间
     *
     * @param yearNum         财年
     * @param periodNodes     所有期间节点
     */
    private static List<IDNumberTreeNode> getMaxPeriod(String yearNum, Set<IDNumberTreeNode> periodNodes) {
        // Returns all periods that share the latest expiry date (expmonth, expday) within one
        // year. The year comes from the year number after its first two characters, or from
        // today's year when the number lacks the year prefix; it serves only to build comparable
        // dates. Example: periods ending 03-31 and 12-31 give a list holding only the 12-31 node.
        // Throws when the set is empty.
        if (CollectionUtils.isEmpty(periodNodes)) {
            throw new KDBizException(ResManager.loadKDString("没有找到有效的期间，请重新选择。",
                    "InvestServiceHelper_9", "fi-bcm-business", new Object[0]));
        }
        String yearStr = "";
        if (yearNum.startsWith(DimTypesEnum.YEAR.getShortNumber())) {
            yearStr = yearNum.substring(2);
        } else {
            yearStr = DateUtils.getCurrentData().get(Calendar.YEAR) + "";
        }
        int year = Integer.parseInt(yearStr);
        Iterator<IDNumberTreeNode> it = periodNodes.iterator();
        List<IDNumberTreeNode> maxNodeList = new ArrayList<>(16);
        IDNumberTreeNode maxNode = it.next();
        maxNodeList.add(maxNode);

        // Calendar months are zero-based, which is why one is subtracted from expmonth.
        Date maxDate = PeriodUtils.getDate(year,
                Integer.parseInt(maxNode.getProperty("expmonth").toString()) - 1,
                Integer.parseInt(maxNode.getProperty("expday").toString()));

        while (it.hasNext()) {
            IDNumberTreeNode tempNode = it.next();
            Date tempDate = PeriodUtils.getDate(year,
                    Integer.parseInt(tempNode.getProperty("expmonth").toString()) - 1,
                    Integer.parseInt(tempNode.getProperty("expday").toString()));
            int compareValue = maxDate.compareTo(tempDate);
            if (compareValue == 0) {
                maxNodeList.add(tempNode);
            } else if (compareValue < 0) {
                maxDate = tempDate;
                maxNodeList.clear();
                maxNodeList.add(tempNode);
            }
        }

        return maxNodeList;
    }

    /**
     * 获取根期间的所有有效期间子节点
     *
     * @param modelId         体系
     * @param enablePeriods   启用的有效期间
     * @param periodId        根期间
     */
    private static Set<IDNumberTreeNode> getEffectLeafPeriod(long modelId, Set<String> enablePeriods, long periodId) {
        // Collects every enabled leaf period under the given period; the period itself counts if
        // it is a leaf.
        Set<IDNumberTreeNode> result = new HashSet<>(16);
        IDNumberTreeNode node = MemberReader.findPeriodMemberById(modelId, periodId);
        getLeafNode(result, enablePeriods, node);
        return result;
    }

    /**
     * 获取期间的所有有效期间子节点
     *
     * @param result        存放有效叶子节点变量
     * @param enablePeriods 启用的有效期间
     * @param node          期间节点
     */
    private static void getLeafNode(Set<IDNumberTreeNode> result, Set<String> enablePeriods, IDNumberTreeNode node) {
        // Recursive depth-first walk. Only leaves are tested against the enabled numbers, and an
        // enabled non-leaf period adds nothing by itself.
        if (node.isLeaf()) {
            if (enablePeriods.contains(node.getNumber())) {
                result.add(node);
            }
        } else {
            for (IDNumberTreeNode child : node.getChildren()) {
                getLeafNode(result, enablePeriods, child);
            }
        }
    }

    /**
     * 获取情景中配置的有效期间
     * @param modelId             体系
     * @param sceneId             情景
     * @return                     有效期间节点
     */
    private static Set<IDNumberTreeNode> getEffectivePeriod(long modelId, long sceneId) {
        // Reads the periods configured for the scenario and maps each period id to its tree node.
        // A null collection from the scenario lookup is reported as a model and scenario mismatch.
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(modelId, sceneId);
        if (coll == null) {
            throw new KDBizException(ResManager.loadKDString("体系与情景对不上，请重新选择。",
                    "InvestServiceHelper_5", "fi-bcm-business", new Object[0]));
        }

        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        Set<IDNumberTreeNode> result = new HashSet<>(16);
        for (Long periodId : periodIds) {
            result.add(MemberReader.findPeriodMemberById(modelId, periodId));
        }
        return result;
    }

    public static List<Long> queryInvSheetPaperResult(Long model, Long scene,
            Long year, Long period, Set<String> orgNumSet, Set<Long> tempPkSet) {
        List<Long> result = new ArrayList<>(16);
        // Selects adjustment entries in the listed elimination processes for the given entities
        // that were created from investment sheets, either by adjustment source type or by entry
        // source.
        QFilter qb = new QFilter("adjust.process", "in", Arrays
                .asList("ADJ", "CADJ", "EJE", "EICA",
                        "EIT", "EOE", "ECF", "EOther",
                        "CCADJ"))
                .and("adjust.entity.number", "in", orgNumSet)
                .and(new QFilter("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "")
                        .or("entrysource", "=", EntrySourceEnum.INVSHEETCREATE.getValue() + ""));
        if(tempPkSet!=null){
            qb.and("adjust.extend","in",tempPkSet);
        }
        // Flattens the id sets grouped by collectAdjust into one list of adjustment ids.
        AdjustmentServiceHelper
                .collectAdjust(model, scene, year, period, null, qb).values()
                .forEach(idSet -> idSet.forEach(id -> result.add((Long) id)));
        return result;
    }

    /**
     * Runs the rules and records each rule's outcome on its record. A rule with a non-empty
     * failure reason is FAILED, and that reason is followed by its LOG-level debug messages.
     * Otherwise the rule is SUCCESS, and only the debug messages are kept. Start and end times
     * come from the thread cache, and a missing end time is set to now. All records are saved in
     * one update.
     */
    public static void excRule(BizRuleExecParam param, DynamicObject[] records, List<BizRuleExecParam> excuteParams){
        Map<Long,String> result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), excuteParams, ApplicationTypeEnum.CM);
        for(DynamicObject record : records){
            long bizRuleId = record.getLong("bizrule");
            List<BizRuleDebugLogInfo> infolist = (List<BizRuleDebugLogInfo>)ThreadCache.get(String.valueOf(bizRuleId));
            String executeInfoMsg = "";
            if(CollectionUtils.isNotEmpty(infolist)){
                executeInfoMsg = infolist.stream().filter(log-> log.getLevel() == BizRuleDebugLogInfoEnum.LOG)
                        .map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining(","));
            }
            String reason =  result.get(bizRuleId);
            if(StringUtils.isNotEmpty(reason)){
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                //开始时间、结束时间、失败原因
                record.set("reason", reason + System.lineSeparator() + executeInfoMsg);
            } else {
                record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
                record.set("reason",  executeInfoMsg);
            }
            if(ThreadCache.get(bizRuleId + "startTime") != null){
                record.set("starttime", ThreadCache.get(bizRuleId + "startTime"));
            }
            if(ThreadCache.get(bizRuleId + "endTime") != null){
                record.set("endtime", ThreadCache.get(bizRuleId + "endTime"));
            }else{
                record.set("endtime", System.currentTimeMillis());
            }
        }
        SaveServiceHelper.update(records);
    }


    /**
     * 判断单一股权合并架构是否发生变化
     */
    public static boolean checkMergeStructChanged(long modelId, long scenarioId, long fyId, long periodId, Long orgId, List<DynamicObject> list) {
        // Finds the current effective direct children of orgId and compares them with the proposed
        // rows. Structure changed when exactly one side is empty, when a row marks a current child
        // as not merged, when a row marks a non-child as merged, or when a current child has no
        // row. Example: children {B, C} with rows B merged and C merged are unchanged; with only B
        // merged, C remains and a change is reported. Both sides empty count as unchanged.
        IDNumberTreeNode selectedNode = MemberReader.findEntityMemberById(modelId, orgId);
        Map<String, List<Long>> stringListMap = queryEffectiveOrgMapCache(modelId, scenarioId, fyId, periodId, orgId);
        Set<String> subNodeSet = new HashSet<>(16);
        stringListMap.entrySet().stream().forEach(entry -> {
            // Only the first id of each number is checked, so a child is counted when that first
            // version hangs directly under orgId.
            IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, entry.getValue().get(0));
            if (Objects.nonNull(entityMember.getParent()) && entityMember.getParent().getNumber().equals(selectedNode.getNumber())) {
                subNodeSet.add(entityMember.getNumber());
            }
        });
        if (CollectionUtils.isEmpty(list) && CollectionUtils.isNotEmpty(subNodeSet) || CollectionUtils.isEmpty(subNodeSet) && CollectionUtils.isNotEmpty(list)) {
            // 合并构架从无到有或者从有到无的变化
            return true;
        }
        Set<String> numberSet = new HashSet<>(16);
        boolean flag = false;
        for (DynamicObject mergeStruct : list) {
            numberSet.add(mergeStruct.getString("orgnumber"));
            if (subNodeSet.contains(mergeStruct.getString("orgnumber"))) {
                if (mergeStruct.getBoolean("ismerge")) {
                    continue;
                } else {
                    flag = true;
                    break;
                }
            } else {
                if (mergeStruct.getBoolean("ismerge")) {
                    flag = true;
                    break;
                }
            }
        }
        subNodeSet.removeAll(numberSet);

        return CollectionUtils.isNotEmpty(subNodeSet) || flag;
    }

}
