/*
 * Turns an investment change-case request into new page-dimension records, one per case, source
 * period, target period and source/target organization, and saves them. The public entry point
 * first resolves the requested leaf periods within the scenario. In parallel it builds one
 * OrgBizTypeArrayModel per period and loads the applicable cases. It then feeds the entity change
 * records into every model, analyzes each period on the thread pool, and collects records in the
 * shared concurrent set newPageDims. Finally, under a year-level lock, it drops records already
 * stored, records whose target parent the user cannot write, and in-batch duplicates, then saves
 * the rest and returns sorted, de-duplicated log lines.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvLockHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.invest.InvCaseChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * 投资变动方案页面维度组织获取服务类
 * 1、获取指定期间的变动组织，将获取后的变动组织过滤：
 * 与已添加页面维度重复的及无目标父级组织写入权限的变动组织；
 * 2、将过滤后的变动组织保存为页面维度
 */
public class InvCasePageDimLoadOrgService {

    // 模型
    private final long modelId;

    // 控制视图
    private final long cslSchemeId;

    // 情景
    private final long scenarioId;

    // 年度
    private final long yearId;

    // 框架上下文
    private InvStructureContext ctx;

    // 用户权限
    private final PermissionService permissionService;

    // 待处理期间id
    private final List<Long> periodIds = new ArrayList<>(16);

    // 情景期间id
    private final Map<Long, Date[]> scenePeriodIdSet = new HashMap<>();

    // 期间组织业务类型异同表
    private final Map<Long, OrgBizTypeArrayModel> orgBizTypeArrayModelMap = new ConcurrentHashMap<>(12);

    // 新增页面维度对象(线程安全)
    private final Set<DynamicObject> newPageDims = new ConcurrentHashSet<>(16);

    // 待处理方案
    private List<DynamicObject> cases = new CopyOnWriteArrayList<>();

    // 数据库已处理的数据唯一标识
    private Set<String> uniqueKeyInDB = new ConcurrentHashSet<>();

    /**
     * Validates the four ids and the user's access to the scenario, then builds the structure
     * context with period 0, since periods are supplied per call.
     */
    public InvCasePageDimLoadOrgService(long modelId, long cslSchemeId, long scenarioId, long yearId) {
        this.modelId = modelId;
        this.cslSchemeId = cslSchemeId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;

        // Messages are collected rather than thrown one by one, so a single exception lists every
        // missing argument, joined by newlines.
        List<String> checkRs = new ArrayList<>(4);
        if (this.modelId == 0L) {
            checkRs.add(ResManager.loadKDString("体系不能为空。", "InvCasePageDimLoadOrgService_1", "fi-bcm-business"));
        }
        if (this.cslSchemeId == 0L) {
            checkRs.add(ResManager.loadKDString("视图不能为空。", "InvCasePageDimLoadOrgService_2", "fi-bcm-business"));
        }
        if (this.yearId == 0L) {
            checkRs.add(ResManager.loadKDString("财年不能为空。", "InvCasePageDimLoadOrgService_3", "fi-bcm-business"));
        }
        // Must be assigned before the scenario branch below, which uses it for the permission
        // check.
        permissionService = PermissionServiceImpl.getInstance(modelId);
        if (this.scenarioId == 0L) {
            checkRs.add(ResManager.loadKDString("情景不能为空。", "InvCasePageDimLoadOrgService_4", "fi-bcm-business"));
        } else {
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "Scenario");
            // 用户权限过滤
            if (permissionService.hasNoPerm(dimensionId, scenarioId)) {
                checkRs.add(ResManager.loadKDString("当前情景无权。", "InvCasePageDimLoadOrgService_5", "fi-bcm-business"));
            }
        }

        this.ctx = new InvStructureContext(modelId, scenarioId, yearId, 0L);
        // Throws only after ctx is built; with a zero model and a zero year, the message has both
        // lines.
        KDAssert.assertTrue(checkRs.isEmpty(), () -> new KDBizException(String.join("\n", checkRs)));
    }

    /**
     * 处理创建页面维度数据(返回日志及新增的页面维度数据)
     *
     * @param periodStr   期间范围(序列化)
     * @param entityNumber 组织
     * @param selectedCaseId 页面选定的方案ID
     * @param isAllCase 生效方案范围
     * @param noPermCase 当前用户权限下无数据权限的方案
     * @return 日志及新增的页面维度数据
     */
    public ResultBox doHandleLoadOrg(String periodStr, String entityNumber,
                                     long selectedCaseId, String isAllCase, List<Long> noPermCase) {
        // Fills periodIds, scenePeriodIdSet, cases and the per-period models; it throws when no
        // case applies.
        this.prepareData(periodStr, entityNumber, selectedCaseId, isAllCase);
        // An empty selection, or no selected leaf period inside the scenario, ends here with an
        // empty result and no logs.
        if (this.periodIds.isEmpty()) {
            return ResultBox.of();
        }
        // 方案无权限的日志记录
        Collection<String> logs = new ConcurrentLinkedQueue<>();
        // Removes cases the caller marks as having no data permission, logging each by number;
        // later steps see only the remaining cases.
        cases.removeIf(dy -> {
            boolean thisCaseNodePerm = noPermCase.contains(dy.getLong("id"));
            if (thisCaseNodePerm) {
                logs.add(this.logCaseNoPerm(dy));
            }
            return thisCaseNodePerm;
        });
        // Maps case id to number for log text; on a duplicate id the first number is kept.
        Map<Long, String> caseId2Number = cases.stream()
                .collect(Collectors.toMap(sy -> sy.getLong("id"), dy -> dy.getString("number"), (v1, v2) -> v1));
        List<IRunner> task = new LinkedList<>();
        for (Long periodId : this.periodIds) {
            final IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
            // Only leaf periods get a task; for a period with no model, such as when the view has
            // no entity root, analyzeEachPeriod receives null and returns.
            if (periodNode.isLeaf()) {
                task.add(() -> this.analyzeEachPeriod(periodId, orgBizTypeArrayModelMap.get(periodId)));
            }
        }
        // Blocks until all period tasks finish, so newPageDims is complete before the permission
        // and duplicate filtering below.
        ThreadPoolService.runInWaiting4AdjustChildTaskThread(task.toArray(new IRunner[0]));

        // 目标父级组织过滤掉无写入目标组织的数据
        List<Long> targetIds = newPageDims.stream().map(dy -> dy.getLong("tarparentorg")).collect(Collectors.toList());
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        // Resolves write permission for every target parent in one call; the removeIf below
        // consults this set per record.
        Set<Long> writePermTarget = permissionService
                .matchWritePermMembers(dimensionId, "bcm_entitymembertree", targetIds);

        // 组织变动页面维度加锁
        Optional<String> rs = InvLockHelper.newAddOrRemoveCasePageDimTryLock(yearId, 2000L, () -> {
            // 准备已处理唯一标识数据
            queryUniqueKeyInDB();
            // 当前新增数据标识
            Set<String> uniqueKeyNew = new HashSet<>(16);
            // Inside the lock, the drop checks run in this order per record: an already stored key
            // (logged), a target parent without write permission (logged), then a repeat of a key
            // kept earlier in this batch (dropped silently).
            newPageDims.removeIf(dy -> {
                long tarParentId = dy.getLong("tarparentorg");
                String key = this.buildUniqueKey(dy);
                boolean isLoaded = this.uniqueKeyInDB.contains(key);
                if (isLoaded) {
                    logs.add(this.logLoaded(caseId2Number, dy));
                    return true;
                }
                // 目标父级组织无写入权限,先组装用户提示日志,
                // 后续统一提示出
                boolean noPerm = !writePermTarget.contains(tarParentId);
                if (noPerm) {
                    logs.add(this.logTarParentNoPerm(caseId2Number, dy, tarParentId));
                    return true;
                }
                // Set.add returns false for a key already seen, so only the first of identical
                // records survives.
                return !uniqueKeyNew.add(key);
            });
            // Runs after the removal, so success lines are produced only for records that are
            // actually saved.
            logs.addAll(this.logSuccess(caseId2Number));
            // 保存新增的页面维度
            SaveServiceHelper.save(newPageDims.toArray(new DynamicObject[0]));
        });
        // Any message the lock helper returns is appended to the logs; the records are then
        // returned as they stand.
        rs.ifPresent(logs::add);
        // 日志去重排序后合并
        ResultBox resultBox = ResultBox.of();
        // The TreeSet removes repeated lines and sorts them before they are joined with CRLF.
        resultBox.add(String.join("\r\n", new TreeSet<>(logs)));
        resultBox.setData(newPageDims);
        return resultBox;
    }

    /**
     * 准备已匹配到的方案+期间+组织数据
     * @param periodStr 期间范围(序列化)
     * @param entityNumber 组织
     * @param selectedCaseId 页面选定的方案ID
     * @param isAllCase 生效方案范围
     */
    private void prepareData(String periodStr, String entityNumber, long selectedCaseId, String isAllCase) {
        // When the scope is anything other than the all-cases code, a case id is required; a zero
        // id throws before any query runs.
        KDAssert.assertFalse(!CaseScopeEnum.ALL_CASE.code.equals(isAllCase) && selectedCaseId == 0, () -> new KDBizException(
                ResManager.loadKDString("指定方案获取时，请选择方案。", "InvCasePageDimLoadOrgService_6", "fi-bcm-business")));
        // 准备情景期间数据
        QueryServiceHelper.query("bcm_scenemembertree", "sceneperiod.fbasedataid_id", new QFilter[]{new QFilter("id", "=", scenarioId)})
                .forEach(dy -> {
                    long periodId = dy.getLong("sceneperiod.fbasedataid_id");
                    // Stores each scenario period's start and end dates; these later select the
                    // source period that contains a disposal date.
                    scenePeriodIdSet.put(periodId, PeriodUtils.calcStartAndEndDate(ctx.getModelId(), ctx.getFyId(), periodId));
                });
        // 解析所选期间范围,只保留情景内的明细期间
        for (Long periodId : ((DimensionScope)SerializationUtils.deSerializeFromBase64(periodStr)).getResolveScopeIds()) {
            // Keeps a resolved period only if it belongs to the scenario and is a leaf; other ids
            // in the scope are dropped without a message.
            if (this.scenePeriodIdSet.containsKey(periodId) &&
                    BcmThreadCache.findNodeById(ctx.getModelNum(), "Period", periodId).isLeaf()) {
                this.periodIds.add(periodId);
            }
        }
        // Returning here skips the assertions below, so the caller returns an empty result instead
        // of an error.
        if (this.periodIds.isEmpty()) {
            return;
        }

        // 找到当前视图对应的组织根节点
        Optional<IDNumberTreeNode> rootNodeOp = BcmThreadCache
                .findMemberByNum(ctx.getModelNum(), "Entity", "Entity").getChildren().stream()
                .filter(child -> this.cslSchemeId == (long)child.getProperty("cslscheme.id"))
                .findFirst();
        // With no entity root bound to this view, no models are built and cases stay unloaded.
        if (!rootNodeOp.isPresent()) {
            return;
        }

        // Builds one model-building task per period, each given all descendants of the view's
        // entity root as candidate organizations.
        IRunner[] tasks = this.periodIds.stream().map(periodId -> buildOrgBizTypeArrayModel(periodId, rootNodeOp.get().getAllChildrenIds()))
                .collect(Collectors.toList()).toArray(new IRunner[0]);
        // 查询匹配的方案
        List<IRunner> taskList = Arrays.stream(tasks).collect(Collectors.toList());
        // The case query runs as one more task alongside the model builds; with a specific scope
        // it is narrowed to the selected case id.
        taskList.add(() -> this.filterRelevantCaseFromDB(qFilter -> {
            if (!CaseScopeEnum.ALL_CASE.code.equals(isAllCase)) {
                qFilter.and("id", "=", selectedCaseId);
            }
        }));
        // Waits for all tasks, so the model map and cases are populated before the change records
        // are distributed.
        ThreadPoolService.runInWaiting4AdjustChildTaskThread(taskList.toArray(new IRunner[0]));

        // Needs the models already in orgBizTypeArrayModelMap, because each change record is added
        // to every model.
        this.prepareOrgBizTypeList(entityNumber);
        KDAssert.assertFalse(this.periodIds.isEmpty(), () -> new KDBizException(
                ResManager.loadKDString("所选期间解析明细为空，请重新选择！", "InvCasePageDimLoadOrgService_7", "fi-bcm-business")));
        KDAssert.assertFalse(this.scenePeriodIdSet.isEmpty(), () -> new KDBizException(
                ResManager.loadKDString("当前情景无可用期间。", "InvCasePageDimLoadOrgService_8", "fi-bcm-business")));
        // An empty case list, whether none matched or the scenario node was not found, is reported
        // as a business error.
        KDAssert.assertFalse(this.cases.isEmpty(), () -> new KDBizException(ResManager
                .loadKDString("无可用方案，请确认方案适用当前情景、已分配到当前视图、当前用户有权。", "InvCasePageDimLoadOrgService_9", "fi-bcm-business")));
    }

    /**
     * 构建期间组织业务类型模型的任务
     * @param periodId 当前期间
     * @param allChildrenIds 组织集合
     * @return IRunner
     */
    private IRunner buildOrgBizTypeArrayModel(Long periodId, Set<Long> allChildrenIds) {
        // Deferred so it can run on the thread pool; each task writes only its own period key into
        // the concurrent map.
        return () -> {
            OrgBizTypeArrayModel orgBizTypeArrayModel = new OrgBizTypeArrayModel(this.ctx, periodId);
            FilterOrgStructParam param = new FilterOrgStructParam(this.ctx.getModelId(),
                    this.ctx.getScenarioId(), this.ctx.getFyId(), periodId);
            // 期间有效组织
            orgBizTypeArrayModel.setEfftiveOrgSet(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, allChildrenIds).keySet());
            // The model keeps only organizations effective in this period under the merge
            // structure, taken from the helper result's key set.
            orgBizTypeArrayModelMap.put(periodId, orgBizTypeArrayModel);
        };
    }

    /**
     * 记录无方案权限的日志
     * @param dy 当前方案实体
     * @return String
     */
    private String logCaseNoPerm(DynamicObject dy) {
        // Formats the no-permission line using only the case number.
        String number = dy.getString("number");
        return String.format(ResManager.loadKDString("方案%1$s，无数据权限。", "InvCasePageDimLoadOrgService_11", "fi-bcm-business"), number);
    }

    /**
     * 记录重复数据日志
     * @param caseId2Number 方案id与编码映射
     * @param dy 当前页面维度实体
     * @return String
     */
    private String logLoaded(Map<Long, String> caseId2Number, DynamicObject dy) {
        // Resolves source and target-parent organizations and both periods to member numbers for
        // the message text.
        long srcOrgId = dy.getLong("org");
        IDNumberTreeNode srcOrgNode = MemberReader.findEntityMemberById(modelId, srcOrgId);
        long tarPOrgId = dy.getLong("tarparentorg");
        IDNumberTreeNode tarOrgNode = MemberReader.findEntityMemberById(modelId, tarPOrgId);
        long caseId = dy.getLong("case");
        long periodId = dy.getLong("period");
        IDNumberTreeNode srcPeriod = MemberReader.findPeriodMemberById(modelId, periodId);
        long tarPeriodId = dy.getLong("tarperiod");
        IDNumberTreeNode tarPeriod = MemberReader.findPeriodMemberById(modelId, tarPeriodId);
        return String.format(ResManager.loadKDString("方案%1$s，%2$s月%3$s->%4$s月%5$s存在记录，不重新获取。", "InvCasePageDimLoadOrgService_14", "fi-bcm-business")
                , caseId2Number.get(caseId), srcPeriod.getNumber(), srcOrgNode.getNumber(), tarPeriod.getNumber(), tarOrgNode.getNumber());
    }

    /**
     * 记录目标父级组织无写入权限的日志
     * @param caseId2Number 方案id与编码映射
     * @param dy 当前页面维度实体
     * @param tarParentId 目标父级组织id
     * @return String
     */
    private String logTarParentNoPerm(Map<Long, String> caseId2Number, DynamicObject dy, long tarParentId) {
        // The number is read from the target parent node resolved from the current entity tree.
        long caseId = dy.getLong("case");
        IDNumberTreeNode tarParentNode = MemberReader.findEntityMemberById(modelId, tarParentId);
        return String.format(ResManager.loadKDString("方案%1$s，目标父级组织%2$s无写入权限。", "InvCasePageDimLoadOrgService_15", "fi-bcm-business"),
                caseId2Number.get(caseId), tarParentNode.getNumber());
    }

    /**
     * 记录期间变动组织获取成功的日志
     * @param caseId2Number 方案id与编码映射
     */
    private Set<String> logSuccess(Map<Long, String> caseId2Number) {
        // Collects into a set, so one line is produced per case and source-period pair, however
        // many records share it.
        return newPageDims.stream().map(dy -> {
            long caseId = dy.getLong("case");
            long periodId = dy.getLong("period");
            IDNumberTreeNode srcPeriod = MemberReader.findPeriodMemberById(modelId, periodId);
            return String.format(ResManager.loadKDString("方案%1$s，%2$s月变动组织获取成功。", "InvCasePageDimLoadOrgService_16", "fi-bcm-business")
                    , caseId2Number.get(caseId), srcPeriod.getNumber());
        }).collect(Collectors.toSet());
    }

    /**
     * 解析每个期间的方案匹配结果
     * @param periodId 当前期间
     * @param orgBizTypeArrayModel 当前期间的模型
     */
    private void analyzeEachPeriod(Long periodId, OrgBizTypeArrayModel orgBizTypeArrayModel) {
        // Null when the period had no model, for example when the view has no entity root.
        if (orgBizTypeArrayModel == null) {
            return;
        }
        // 兼容自定义期间成员顺序无序的情况
        int effMonth = Integer.parseInt(MemberReader.findPeriodMemberById(ctx.getModelNum(), periodId)
                .getProperty("effmonth").toString());
        // 情景范围的所有期间(过滤得到当前期间以后的期间,包括自身)
        List<Long> tarPeriods = this.scenePeriodIdSet.keySet().stream()
                .filter(p -> 
                        // 兼容自定义期间成员顺序无序的情况
                        Integer.parseInt(MemberReader.findPeriodMemberById(ctx.getModelNum(), p)
                                .getProperty("effmonth").toString()) > effMonth)
                .collect(Collectors.toList());
        // Targets are every scenario period with a later effmonth, plus this period itself. With
        // scenario effmonths 1 to 12 and this period at 3, the list holds the periods for 4 to 12,
        // then this one: 10 targets.
        tarPeriods.add(periodId);
        // Groups this period's organization ids by change-type code, so each case can fetch its
        // organizations with one lookup.
        HashMultimap<String, Long> changeTypeNumber2Org = HashMultimap.create();
        // 遍历当期组织,组织变动类型放到hash结构
        orgBizTypeArrayModel.forEachBizType((orgId, bizType) -> changeTypeNumber2Org.put(bizType, orgId));

        // These two types are matched from same-control disposal/new pairs, not from the per-type
        // organization groups.
        List<InvCaseChangeTypeEnum> parentControl = Lists.newArrayList(InvCaseChangeTypeEnum.DEALPARENT, InvCaseChangeTypeEnum.NEWPARENT);
        Set<String> deduplication = new HashSet<>(16);

        // 按照当前期间,遍历所有匹配方案
        for (DynamicObject caseObject : this.cases) {
            // The de-duplication set is cleared for each case, so different cases may produce the
            // same organization pair.
            deduplication.clear();
            // 方案id
            long caseId = caseObject.getLong("id");
            // 归属期间
            String chargeAgainst = caseObject.getString("chargeagainst");
            // The code given by chargeagainst chooses the record's period: "1" uses each target
            // period, any other value uses the source period.
            InvCaseChangeTypeEnum changeTypeEnum = InvCaseChangeTypeEnum.getByChangeType(caseObject.getString("changetype"));

            // 针对{直接上级公司处置变动、新增直接上级公司变动}两种,进行处理
            if (parentControl.contains(changeTypeEnum)) {
                // 遍历同控组织的处置/新增配对
                orgBizTypeArrayModel.forEachSameControlPair(this.cslSchemeId, (disposalId, newlyAddId) -> {
                    IDNumberTreeNode disposalNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", disposalId);
                    IDNumberTreeNode newlyAddNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", newlyAddId);
                    // Skips the pair if either organization is missing from the cached entity
                    // tree.
                    if (disposalNode != IDNumberTreeNode.NotFoundTreeNode && newlyAddNode != IDNumberTreeNode.NotFoundTreeNode) {
                        // For a parent disposal, the disposed organization is the source, and the
                        // target is its branch directly under the common ancestor with the new
                        // organization.
                        if (changeTypeEnum == InvCaseChangeTypeEnum.DEALPARENT) {
                            // 处置上级公司
                            IDNumberTreeNode srcNode = disposalNode;
                            // 找到共同父级的longNumber值
                            String commonParentLongNum = this.pathCommonParentLongNumber(
                                    disposalNode.getLongNumber(),
                                    newlyAddNode.getLongNumber());
                            // 目标组织取共同父级路径上的节点
                            IDNumberTreeNode tarNode = MemberReader.findMemberByLongNumber(ctx.getModelNum(), DimTypesEnum.ENTITY.getNumber(), commonParentLongNum);

                            // A disposal date known for the organization picks the source period,
                            // as the scenario periods whose date range contains it; with no date,
                            // the current period is used.
                            Date disposalDate = orgBizTypeArrayModel.getNoCurPeriodMap().get(disposalId);
                            // 源期间
                            Set<Long> srcPeriodIds = new HashSet<>(16);
                            if (disposalDate == null) {
                                srcPeriodIds.add(periodId);
                            } else {
                                // 取处置日期所在的情景期间作为源期间
                                this.scenePeriodIdSet.entrySet().stream()
                                        .filter(p -> InvDynamicStockRatioHelper.isCurPeriod(p.getValue(), disposalDate))
                                        .forEach(p -> srcPeriodIds.add(p.getKey()));
                            }
                            // If several scenario periods contain the disposal date, each becomes
                            // a separate source period.
                            for (Long srcPeriodId : srcPeriodIds) {
                                if (tarNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    // 以源期间+源公司+目标公司为去重条件
                                    if (deduplication.add(srcPeriodId + srcNode.getNumber().concat("_").concat(tarNode.getNumber()))) {
                                        // 组装页面维度对象; 源期间按归属期间设置取目标期间或源期间
                                        for (Long tarPeriod : tarPeriods) {
                                            // Adds one record per target period; with
                                            // chargeagainst "1", source and target periods are
                                            // equal on each record.
                                            newPageDims.add(this.createNewPageDim(caseId,
                                                    "1".equals(chargeAgainst) ? tarPeriod : srcPeriodId, srcNode, tarPeriod, tarNode));
                                        }
                                    }
                                }
                            }
                        } else {
                            // 新增上级公司
                            IDNumberTreeNode srcNode = newlyAddNode;
                            // 找到共同父级的longNumber值
                            String commonParentLongNum = this.pathCommonParentLongNumber(
                                    newlyAddNode.getLongNumber(),
                                    disposalNode.getLongNumber());
                            // 目标组织取共同父级路径上的节点
                            IDNumberTreeNode tarNode = MemberReader.findMemberByLongNumber(ctx.getModelNum(), DimTypesEnum.ENTITY.getNumber(), commonParentLongNum);
                            // The new-parent branch mirrors the disposal one, but the newly added
                            // organization is the source and the current period is always the
                            // source period.
                            if (tarNode != IDNumberTreeNode.NotFoundTreeNode) {
                                // 以期间+源公司+目标公司为去重条件
                                if (deduplication.add(periodId + srcNode.getNumber().concat("_").concat(tarNode.getNumber()))) {
                                    // 组装页面维度对象; 源期间按归属期间设置取目标期间或当前期间
                                    for (Long tarPeriod : tarPeriods) {
                                        newPageDims.add(this.createNewPageDim(caseId,
                                                "1".equals(chargeAgainst) ? tarPeriod : periodId, srcNode, tarPeriod, tarNode));
                                    }
                                }
                            }
                        }
                    }
                });
                // The parent-change cases never fall through to the per-type organization loop
                // below.
                continue;
            }
            // 其他变动类型
            for (Long dealOrg : changeTypeNumber2Org.get(changeTypeEnum.getIndex())) {
                // Uses only organizations whose recorded change type equals this case's type
                // index; an organization may appear under several types.
                IDNumberTreeNode srcNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", dealOrg);
                // The parent-son number is the de-duplication key, so the same organization under
                // the same parent yields records once per case.
                if (srcNode != IDNumberTreeNode.NotFoundTreeNode) {
                    // 变动类型对应的所有组织按父子编码去重
                    if (deduplication.add(srcNode.getParent_SonNumber())) {
                        // 组装页面维度对象; 源期间按归属期间设置取目标期间或当前期间
                        for (Long tarPeriod : tarPeriods) {
                            // For these types the source organization is also the target, so the
                            // target parent becomes the organization's own parent.
                            newPageDims.add(this.createNewPageDim(caseId,
                                    "1".equals(chargeAgainst) ? tarPeriod : periodId, srcNode, tarPeriod, srcNode));

                        }
                    }

                }
            }
        }

    }

    /**
     * 取两个节点的共同父级的longNumber值
     * 找到共同父级组织整路径 e.g: Entity!APARTMENT1
     * @param longNumberTarget 目标主体
     * @param longNumberShare  被共享主体
     * @return 拉齐共同父级Path
     */
    private String pathCommonParentLongNumber(String longNumberTarget, String longNumberShare) {
        // 目标
        final String[] orgTargetString = longNumberTarget.split("!");
        // 共享
        final String[] orgShareString = longNumberShare.split("!");

        // Both paths are split on "!"; the loops start at the second-to-last segment, so a node is
        // never its own common parent.
        final List<String> orgTargetList = Arrays.asList(orgTargetString);
        final List<String> orgShareList = Arrays.asList(orgShareString);
        // Scans the target path from deepest to shallowest, so the deepest shared segment wins.
        // With target Entity!A!B!C and share Entity!A!D, B finds no match and A does at i=1,
        // giving Entity!A!B.
        for (int i = orgTargetList.size() - 2; i >= 0; i--) {
            for (int j = orgShareList.size() - 2; j >= 0; j--) {
                if (orgTargetList.get(i).equals(orgShareList.get(j))) {
                    final StringJoiner pathLongNumber = new StringJoiner("!");
                    // Returns the target prefix through one segment past the shared one, which is
                    // the target's branch directly under the common parent; when the target is a
                    // direct child, it is the whole target path.
                    for (int k = 0; k < i + 2; k++) {
                        pathLongNumber.add(orgTargetList.get(k));
                    }
                    return pathLongNumber.toString();
                }
            }
        }
        // Reached when no segment matches, or when a path has fewer than two segments.
        throw new KDBizException(String.format(ResManager.loadKDString("%1$s和%2$s无共同父级。",
                "InvCasePageDimLoadOrgService_17", "fi-bcm-business"), longNumberTarget, longNumberShare));
    }

    /**
     * 查询匹配的方案
     * @param moreQFilter 追加过滤条件
     */
    private void filterRelevantCaseFromDB(Consumer<QFilter> moreQFilter) {
        // 获取当前情景
        IDNumberTreeNode scenarioMemberNode = MemberReader.findScenaMemberById(this.modelId, scenarioId);
        // An unknown scenario leaves an empty case list, which prepareData then reports as an
        // error.
        if (scenarioMemberNode == IDNumberTreeNode.NotFoundTreeNode) {
            this.cases = new LinkedList<>();
            return;
        }
        // 当前情景 ID
        Long currentSce = scenarioMemberNode.getId();
        // 所有父级情景ID集合
        List<Long> parentIds = new ArrayList<>(4);
        // Collects ancestor scenario ids from nearest to farthest; cases set on an ancestor apply
        // only with the scope value required below.
        this.findAllParent(scenarioMemberNode, parent -> parentIds.add(parent.getId()));

        // 适用当前情景方案ID集合
        List<Long> caseSuitable = new ArrayList<>(16);
        // 排除当前情景方案ID集合
        List<Long> caseIsExcept = new ArrayList<>(16);

        QFilter currentSceSetting = new QFilter("scenarios.scenariomeb", "in", currentSce);
        // Ancestor settings count only when their scope equals the RangeEnum.VALUE_90 value;
        // settings on the current scenario count at any scope.
        QFilter parentSceSetting = new QFilter("scenarios.scenariomeb", "in", parentIds)
                .and("scenarios.scenarioscope", "=", String.valueOf(RangeEnum.VALUE_90.getValue()));
        QFilter filter = new QFilter("model", "=", modelId);
        // Applies the caller's extra condition, here the selected case id; the conditions are
        // combined with AND, so their order does not matter.
        moreQFilter.accept(filter);
        
        filter.and("distributeentry.cslscheme", "=", cslSchemeId);
        filter.and(currentSceSetting.or(parentSceSetting));
        String selectFields = "id,number,changetype,chargeagainst,scenarios.isexcept";
        // 当前情景和父情景的,所有方案
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_invchangecaseentity", selectFields, filter.toArray());

        // 当前情景/父情景适用的方案的缓存
        Map<Long, DynamicObject> caseSuitableMap = new HashMap<>(16);
        // Rows are per scenario entry, so one case can appear several times with different
        // isexcept values.
        for (DynamicObject dy : query) {
            final String string = dy.getString("scenarios.isexcept");
            long id = dy.getLong("id");
            // Rows marked applicable make a case a candidate and cache its row; one row per id is
            // kept, and later rows overwrite earlier ones.
            if (PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(string)) {
                caseSuitable.add(id);
                caseSuitableMap.put(id, dy);
            } else {
                // Any non-applicable row on the current or an ancestor scenario excludes the case,
                // even if another row marks it applicable.
                caseIsExcept.add(id);
            }
        }
        // 当前情景或父情景有一个排除，则不适用
        caseSuitable.removeAll(caseIsExcept);
        // Appends only candidates that survived exclusion; each case carries id, number,
        // changetype and chargeagainst for analysis.
        this.cases.addAll(caseSuitableMap.entrySet().stream()
                .filter(entry -> caseSuitable.contains(entry.getKey())).map(Map.Entry::getValue)
                .collect(Collectors.toList()));
    }

    /**
     * 递归查找所有父级情景
     * @param scenarioMemberNode 当前情景实体
     * @param func 父级情景回调
     */
    private void findAllParent(IDNumberTreeNode scenarioMemberNode, Consumer<IDNumberTreeNode> func){
        // Stops at a null parent, the not-found sentinel, or id 0, which ends the walk at the tree
        // root.
        IDNumberTreeNode parent = scenarioMemberNode.getParent();
        if (parent == null || parent == IDNumberTreeNode.NotFoundTreeNode || parent.getId() == 0){
            return;
        }
        // The callback runs before recursion, so ancestors are reported nearest first.
        func.accept(parent);
        this.findAllParent(parent, func);
    }

    /**
     * 获取截至所选最后一个期间结束日期的组织变动
     * @param entityNumber 组织
     */
    private void prepareOrgBizTypeList(String entityNumber) {
        // Periods are ordered by end month, then end day, not by id, so the last element is the
        // latest selected period.
        Comparator<IDNumberTreeNode> expmonthComparator = Comparator.comparingInt(p -> Integer.parseInt(p.getProperty("expmonth").toString()));
        Comparator<IDNumberTreeNode> expdayComparator = Comparator.comparingInt(p -> Integer.parseInt(p.getProperty("expday").toString()));
        // 当前期间排序
        List<IDNumberTreeNode> periodSortedList = this.periodIds.stream()
                .map(periodId -> MemberReader.findPeriodMemberById(ctx.getModelNum(), periodId))
                .sorted(expmonthComparator.thenComparing(expdayComparator)).collect(Collectors.toList());
        // 最后一个期间的起止日期
        Date[] periodScope = PeriodUtils.calcStartAndEndDate(ctx.getModelId(), ctx.getFyId(), periodSortedList.get(periodSortedList.size() - 1).getId());
        // Without both a start and an end date, no change records are loaded and the models keep
        // no change types.
        if (periodScope.length < 2) {
            return;
        }
        // Restricts to this model and view, non-exchange-rate members, and members whose status is
        // not "A".
        QFBuilder qb = new QFBuilder("model", "=", ctx.getModelId());
        qb.and("cslscheme", "=", cslSchemeId);
        qb.and("isexchangerate", "=", false);
        qb.and("status", "!=", "A");

        // A blank organization number loads change records for every organization in the view.
        if (!StringUtils.isBlank(entityNumber)) {
            qb.and("number", "=", entityNumber);
        }
        // CHANGE_TYPES excludes the two direct-parent types, so records of those types never enter
        // the models; those cases rely on the same-control pairs.
        qb.and("bizchangerds.changetype", "in", InvDynamicStockRatioHelper.resolveBizTypeScope(ctx.getModelId(), CHANGE_TYPES));
        // Includes every change effective on or before the end of the latest selected period, so
        // earlier changes also reach each model.
        qb.add("bizchangerds.bizeffdate", "<=", periodScope[1]);
        Set<String> bizSelectFieldSet = InvDynamicStockRatioHelper.getChangeTypeBizSelectField();
        // 关联变动类型字段
        bizSelectFieldSet.add(InvDynamicStockRatioHelper.getBizTypeScopeFieldStr(ctx.getModelId(), "bizchangerds.changetype", "relatedChangetype"));
        // 业务类型以生效日期降序,同样生效日期按关联变动类型升序
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_entitymembertree",
                String.join(",", bizSelectFieldSet), qb.toArray(), null)
                .orderBy(new String[] {"bizeffdate desc", "relatedChangetype asc"})){
            // Each record goes to every period model in descending effective-date order; each
            // model decides what it keeps per period.
            ds.forEachRemaining(bizType -> {
                for (OrgBizTypeArrayModel model : this.orgBizTypeArrayModelMap.values()) {
                    model.addOrgBizTypeRecord(bizType.getLong("id"), bizType.getString("changetype"),
                            bizType.getDate("bizeffdate"));
                }
            });
        }
    }

    /**
     * 根据方案id/目标组织等相关信息组装页面维度数据
     * @param caseId 方案id
     * @param periodId 期间id
     * @param srcOrgNode 源组织节点
     * @param tarPeriod 目标期间
     * @param targetOrgNode 目标组织
     */
    private DynamicObject createNewPageDim(Long caseId, Long periodId,
                                           IDNumberTreeNode srcOrgNode, Long tarPeriod, IDNumberTreeNode targetOrgNode) {
        // 落库数据准备
        DynamicObject tempObject = BusinessDataServiceHelper.newDynamicObject("bcm_invcasepagedim");
        // The record stores the ids of the model, scenario, case, year and both periods; the
        // unique key is later rebuilt from org, tarorg, case and the periods.
        tempObject.set("model", this.modelId);
        tempObject.set("scenario", this.scenarioId);
        tempObject.set("case", caseId);
        tempObject.set("year", this.yearId);
        tempObject.set("period", periodId);
        tempObject.set("tarperiod", tarPeriod);
        tempObject.set("org", srcOrgNode.getId());
        tempObject.set("tarorg", targetOrgNode.getId());
        // 目标父级组织
        tempObject.set("tarparentorg", targetOrgNode.getParent().getId());
        // tarorgnumber stores the number of the target's parent, not of the target itself,
        // matching tarparentorg.
        tempObject.set("tarorgnumber", targetOrgNode.getParent().getNumber());
        // New records start unprocessed and are marked with source type "1", meaning fetched.
        tempObject.set("status", InvCaseHandleRunStatusEnum.NOHANDLE.getIndex());
        // 来源:获取
        tempObject.set("sourcetype", "1");
        // Creator and modifier are the current request user; both timestamps come from the server
        // clock.
        tempObject.set("modifier", RequestContext.get().getCurrUserId());
        tempObject.set("modifydate", TimeServiceHelper.now());
        tempObject.set("creator", RequestContext.get().getCurrUserId());
        tempObject.set("createdate", TimeServiceHelper.now());
        return tempObject;
    }

    /**
     * 准备已处理唯一标识数据
     */
    private void queryUniqueKeyInDB() {
        // Reads every stored record for this model, scenario and year across all cases, so any
        // earlier record with the same key blocks a new one.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scenarioId);
        filter.and("year", "=", yearId);
        String selectFields = String.join(",", "org", "tarorg", "case", "period", "tarperiod");
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_invcasepagedim", selectFields,
                filter.toArray());
        // Keys accumulate in a shared set; this is called once per request, inside the lock, after
        // records from earlier lock holders have been saved.
        this.uniqueKeyInDB.addAll(query.stream().map(this::buildUniqueKey).collect(Collectors.toSet()));
    }

    /**
     * 根据方案id、源期间、目标期间、源组织、源组织父级、目标组织等相关信息生成唯一标识符
     * @param dynamicObject 当前实体对象
     * @return String
     */
    private String buildUniqueKey(DynamicObject dynamicObject) {
        // Organization numbers are resolved from the current entity tree, so the key reflects the
        // present parent of the source organization.
        long srcOrgId = dynamicObject.getLong("org");
        IDNumberTreeNode srcOrgNode = MemberReader.findEntityMemberById(modelId, srcOrgId);
        long tarOrgId = dynamicObject.getLong("tarorg");
        IDNumberTreeNode tarOrgNode = MemberReader.findEntityMemberById(modelId, tarOrgId);
        String caseId = dynamicObject.getString("case");
        String periodId = dynamicObject.getString("period");
        String tarPeriodId = dynamicObject.getString("tarperiod");
        String srcOrgNumber = srcOrgNode.getNumber();
        // A source organization with no parent contributes an empty segment instead of failing.
        String srcOrgPNumber = Optional.ofNullable(srcOrgNode.getParent()).map(IDNumberTreeNode::getNumber).orElseGet(() -> "");
        String tarOrgNumber = tarOrgNode.getNumber();
        // The key joins case, period, target period, source number, source parent number and
        // target number with "&", for example case&period&tarperiod&A01&P01&A01.
        return String.join("&", caseId, periodId, tarPeriodId, srcOrgNumber, srcOrgPNumber, tarOrgNumber);
    }

    /**
     * The page sends "1" for all cases and "2" for a selected case; prepareData compares only with
     * the all-cases code, so any other value means a selected case.
     */
    enum CaseScopeEnum{
        /**
         * 方案生效范围：1-所有方案；2-指定方案
         */
        ALL_CASE("1"), SELECTED("2");

        /**
         * Read directly as code inside this class; getCode offers the same value.
         */
        private String code;
        CaseScopeEnum(String code){this.code = code;}

        public String getCode(){return code;}
    }

    /**
     * 除直接上级公司处置/新增外的变动类型
     */
    private static final Set<String> CHANGE_TYPES = Arrays.stream(InvCaseChangeTypeEnum.values())
            .filter(invCaseChangeType ->
                    invCaseChangeType != InvCaseChangeTypeEnum.DEALPARENT && invCaseChangeType != InvCaseChangeTypeEnum.NEWPARENT)
            .map(InvCaseChangeTypeEnum::getIndex)
            .collect(Collectors.toSet());
}
