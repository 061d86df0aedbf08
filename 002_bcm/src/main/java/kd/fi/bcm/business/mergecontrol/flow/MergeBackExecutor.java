/*
 * Carries out the return (back) action of the consolidation flow for a batch of entity orgs. It
 * works on either the EC or the PC merge record, chosen by the "isEc" entry of the context data
 * map. init fills instance maps with each org's merge data, its parent-link rows, the parents'
 * merge data and every referenced flow task. check reads those maps to filter sortOrg into
 * checkedList and collect messages. submit then points each checked record back at its previous
 * task and writes one new BACK task per org, so init must run before check and check before
 * submit.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.mergecontrol.custom.MergeCustomServiceHelper;
import kd.fi.bcm.business.mergecontrol.custom.MergeFlowCustomService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Per-run state lives in the maps filled by init: parentDataMap is keyed by parent id, orgShareMap
 * by child org number, and orgIsMergeTable by parent number and org number.
 */
public class MergeBackExecutor extends AbstractMergeFlowExecutor {

    // 父实体合并数据
    private Map<Long, MergeData> parentDataMap = new HashMap<>(16);
    // 父实体的分支机构
    private Map<String, List<DynamicObject>> orgShareMap = new HashMap<>(16);
    // 退回合并流程（工作流）检查是否存在聚合不合并的组织
    private boolean isBackNotCheckNotMergeOrg = false;
    // 聚合关系表
    private Table<String, String, Boolean> orgIsMergeTable = HashBasedTable.create();

    /**
     * Copies the inherited grouping into a TreeMap so groups are handed out in ascending key
     * order, e.g. keys 3, 1, 2 iterate as 1, 2, 3. Only the map is new; the group lists are the
     * same objects.
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        return new TreeMap<>(orgGroup);
    }

    @Override
    protected void init() {
        long modelId = this.ctx.getModelId();
        long scenarioId = this.ctx.getScenarioId();
        long yearId = this.ctx.getFyId();
        long periodId = this.ctx.getPeriodId();
        Map<String, Object> resultMap = this.ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        // The list keeps sortOrg order because the API branch below uses only its first element.
        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

        //初始化合并数据
        if (resultMap.containsKey("isApiCall")) {
            // When called through the API, only the first org is loaded, or initialised if it has
            // no data, using the currency passed under "apiCallCurrency". This needs at least one
            // org in sortOrg and a non-null currency entry.
            MergeData apiMegeData = MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, yearId, periodId,
                    orgIds.get(0), resultMap.get("apiCallCurrency").toString());
            // This adds to the inherited mcDataMap instead of replacing it, whereas the batch
            // branch replaces the whole map.
            this.mcDataMap.put(orgIds.get(0), apiMegeData);
        } else {
            this.mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds);
        }

        Set<String> orgNumbers = this.sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        // These are the numbers of orgs whose "datastatus" period status is open. check consults
        // them only when CM012 is on.
        this.periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");
        this.OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        // Each row links a child org, under "number", to one of its parents, under "parent". The
        // rows are then narrowed to the merge structure of this scenario, year and period, and
        // orgColl is used as it stands after that call.
        DynamicObjectCollection orgColl = OrgServiceHelper.getShareOrgList(modelId, sortOrg.stream().map(o1 -> o1.getString("number")).collect(Collectors.toSet()));
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, ctx.getFyNum(), periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgColl);
        // An org that sits under two parents in the structure gets two rows in its list, and check
        // tests each parent separately.
        this.orgShareMap = orgColl.stream().collect(Collectors.groupingBy(o1 -> o1.getString("number")));
        Set<Long> parentIds = orgColl.stream().map(o1 -> o1.getLong("parent")).collect(Collectors.toSet());

        // Parent merge data is loaded once here so the per-org loops in check do no further
        // loading.
        this.parentDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, parentIds);

        // Task ids are collected so all flow tasks can be read in one query. The EC or PC record
        // gives its current and previous task, and 0 means no task.
        Set<Long> taskIds = new HashSet<>(orgIds.size());
        mcDataMap.forEach((orgId, mergeData) -> {
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            if (mcData != null) {
                long taskId = mcData.getLong("flowtask.id");
                if (taskId != 0) {
                    taskIds.add(taskId);
                }
                long lastTaskId = mcData.getLong("flowtask.lasttask.id");
                if (lastTaskId != 0) {
                    taskIds.add(lastTaskId);
                }
            }
        });

        // Only the parent's EC current task is needed, because the step comparison in check is
        // done on EC records only.
        parentDataMap.forEach((parentId, pmcData) -> {
            if (pmcData != null && pmcData.getEcData() != null) {
                long taskId = pmcData.getEcData().getLong("flowtask.id");
                if (taskId != 0) {
                    taskIds.add(taskId);
                }
            }
        });

        DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
        // taskMap serves check and submit. A task id that was not returned by the query gives null
        // there and is handled as "no task".
        this.taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
        // When this flag is true, check skips parents for which the merge-structure table holds
        // FALSE for the pair.
        this.isBackNotCheckNotMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "isBackCheckOrgIsMerge");
        // The table is read with the parent number as row and the child org number as column.
        this.orgIsMergeTable = InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, yearId, periodId);
    }

    @Override
    public ResultBox check() {
        ResultBox result = ResultBox.of();
        // An empty selection returns a single message before checkedList is rebuilt.
        if (this.sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        long modelId = this.ctx.getModelId();
        Map<String, Object> resultMap = this.ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        Set<Long> orgIds = this.sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        // 自定义检查
        Map<Long, ResultBox> customCheckResult = new HashMap<>(16);
        boolean isCustomCheck = ConfigServiceHelper.getBoolParam(modelId, "isCustomCheckFlow");
        // Extension checks run only when isCustomCheckFlow is on. Results from several extensions
        // are merged by org id, so a later one replaces an earlier one.
        if (isCustomCheck) {
            List<MergeFlowCustomService> customServiceList = MergeCustomServiceHelper.findCustomService();
            for (MergeFlowCustomService customService : customServiceList) {
                Map<Long, ResultBox> resultBoxMap = customService.customBackCheckFlow(modelId, this.ctx.getScenarioId(), this.ctx.getFyId(),
                        this.ctx.getPeriodId(), orgIds, "EC".equals(ecOrPc));
                if (Objects.nonNull(resultBoxMap) && !resultBoxMap.isEmpty()) {
                    customCheckResult.putAll(resultBoxMap);
                }
            }
        }

        Set<Long> permOrgIds = new HashSet<>(16);
        // checkedList is rebuilt on every call. Only orgs that pass every rule below reach it, and
        // the permission pass may still remove them.
        this.checkedList = new ArrayList<>(sortOrg.size());
        for (DynamicObject org : this.sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");

            // 自定义检查规则
            ResultBox resultBox = customCheckResult.get(orgId);
            // A failed extension check is recorded with addError rather than add, and the org is
            // not examined further.
            if (resultBox != null && resultBox.isNotSuccess()) {
                result.addError(resultBox.getMessageText());
                continue;
            }

            // 期间状态开启才能退回
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                // With CM012 on, an org whose period data status is not open cannot be returned.
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String ecCurrency = orgNode.getCurrency();

            // pcCurrency is the direct parent's currency, and it stays null for an org with no
            // parent node.
            String pcCurrency = null;
            if (orgNode.getParent() != null) {
                pcCurrency = orgNode.getParent().getCurrency();
            }

            // 校验传入的是否为ec、pc
            if ("PC".equals(ecOrPc)) {
                // 组织根节点不能PC
                if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
                    // An org directly under the "Entity" root has no parent currency to translate
                    // into, so a PC return is refused.
                    result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                    continue;
                }

                // 非PC组织 不能执行PC转换操作
                if (Objects.equals(ecCurrency, pcCurrency)) {
                    // Matching currencies mean no translation exists. For example, a CNY org under
                    // a CNY parent has no PC record to return.
                    result.add(String.format(MergeMessage.SKIP_NONEPC.getText(), orgNumber));
                    continue;
                }
            }
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            String orgAndCurrency;
            if ("EC".equals(ecOrPc)) {
                // The key is number plus currency, e.g. "A01|CNY". dealOrgNumber is inherited
                // state, so a repeated key is skipped silently with no message.
                orgAndCurrency = orgNumber + '|' + ecCurrency;
            } else {
                orgAndCurrency = orgNumber + '|' + pcCurrency;
            }
            if (!dealOrgNumber.add(orgAndCurrency)) {
                continue;
            }

            // 校验是否提交
            if (mcData == null) {
                // A missing EC or PC record means the org never entered the flow.
                result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                continue;
            }
            long taskId = mcData.getLong("flowtask.id");
            // A task id of 0, or one that init did not load, leaves curTask null.
            DynamicObject curTask = taskMap.get(taskId);
            // 需要检查当前登录人是否有当前填报流程审批的权限
            if (curTask != null) {
                int stepSort = curTask.getInt("flowstep.sort");
                // The current user must hold authority for the step that the current task sits on,
                // identified by its sort number.
                if (!mergeService.hasStepAuth(modelId, RequestContext.get().getCurrUserId(), stepSort, orgId)) {
                    result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                    continue;
                }
            }
            // 有无归档
            if ("EC".equals(ecOrPc) && mcStatus.getArchive().isArchive()) {
                // Only EC is blocked by archiving; a PC return skips this test.
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                continue;
            }
            if (curTask == null) {
                String flowStatus = mcData.getString("flowstatus");
                // With no current task, status "B" means there is nothing to return.
                if ("B".equals(flowStatus)) {
                    result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                    continue;
                }
            } else {
                // A task still on the START step cannot be returned.
                if (FlowStepTypeEnum.START.getValue().equals(curTask.getString("flowstep.steptype"))) {
                    result.add(String.format(MergeMessage.HAS_PROCESSING.getText(), orgNumber));
                    continue;
                }
            }

            List<DynamicObject> shareOrgs = orgShareMap.get(orgNumber);
            if (shareOrgs == null) {
                // An org with no parent-link rows left after filtering is dropped here without a
                // message and never reaches checkedList.
                continue;
            }
            if ("EC".equals(ecOrPc)) {
                // 此处因为汇率转换表中记录了本位币的原币和子公司原币，所以流程状态直接从子公司的本位币原币行取
                if (mcStatus.getConvertFlow().isSubmit()) {
                    Set<String> pcOrgNumbers = new HashSet<>(shareOrgs.size());
                    for (DynamicObject orgDyn : shareOrgs) {
                        Long parentId = orgDyn.getLong("parent");
                        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);
                        String parentNumber = parentNode.getNumber();
                        String parentCurrency = parentNode.getCurrency();
                        List<DynamicObject> allConvertData = mergeData.getAllConvertData();
                        if (Objects.equals(parentCurrency, ecCurrency)) {
                            continue;
                        }

                        for (DynamicObject dyn : allConvertData) {
                            String currencyNumber = dyn.getString("currencynumber");
                            String flowStatus = dyn.getString("flowstatus");
                            if (Objects.equals(currencyNumber, parentCurrency) && ("C".equals(flowStatus))) {
                                pcOrgNumbers.add(parentNumber);
                            }
                        }
                    }
                    if (!pcOrgNumbers.isEmpty()) {
                        result.add(String.format(MergeMessage.HAS_PCCOMMIT.getText(), orgNumber, String.join(",", pcOrgNumbers)));
                        continue;
                    }
                }

                // 父级已提交或审批步骤更靠后时不允许退回
                Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                for (DynamicObject orgDyn : shareOrgs) {
                    Long parentId = orgDyn.getLong("parent");
                    IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);

                    // Only parents whose merge source is SIRpt are checked; parents fed by data
                    // collection are ignored.
                    MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId.longValue());
                    boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());

                    // 父级数据采集时，不校验
                    if (!isSIRpt) {
                        continue;
                    }

                    String parentNumber = parentNode.getNumber();
                    // The root and, when the flag is on, pairs marked FALSE in the table are
                    // skipped. A pair with no table entry returns null, not FALSE, so it is still
                    // checked.
                    if ("Entity".equals(parentNumber)
                            || (isBackNotCheckNotMergeOrg && Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber)))) {
                        continue;
                    }
                    int parStep = 0;
                    int lastStep = 0;
                    MergeData pmcData = parentDataMap.get(parentId);
                    if (pmcData != null && pmcData.getEcData() != null) {
                        // A parent whose EC flow is already submitted blocks the return outright.
                        if (pmcData.getMergeStatus().getFlow().isSubmit()) {
                            tipNumbers.add(parentNumber);
                            continue;
                        }
                        long parTaskId = pmcData.getEcData().getLong("flowtask.id");
                        DynamicObject parTask = taskMap.get(parTaskId);
                        if (parTask != null) {
                            parStep = parTask.getInt("flowstep.sort");
                        }
                    }

                    long lastTaskId = mcData.getLong("flowtask.lasttask.id");
                    DynamicObject lastTask = taskMap.get(lastTaskId);
                    if (lastTask != null) {
                        lastStep = lastTask.getInt("flowstep.sort");
                    }
                    // The org's previous step must not lie before the parent's current step. For
                    // example, a previous task at sort 2 with the parent at sort 3 gives 2 < 3 and
                    // blocks, while equal sorts pass. When the parent has no task, parStep stays
                    // 0.
                    if (lastStep < parStep) {
                        tipNumbers.add(parentNumber);
                    }
                }
                if (!tipNumbers.isEmpty()) {
                    result.add(String.format(MergeMessage.CANT_LOW.getText(), orgNumber, String.join(",", tipNumbers)));
                    continue;
                }
            }
            // For PC, only parents in the same currency as the org's translated currency are
            // checked. Any such parent whose flow is submitted blocks the return.
            if ("PC".equals(ecOrPc)) {
                Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                for (DynamicObject orgDyn : shareOrgs) {
                    Long parentId = orgDyn.getLong("parent");

                    MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), parentId.longValue());
                    boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());

                    // 父级数据采集时，不校验
                    if (!isSIRpt) {
                        continue;
                    }

                    IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);
                    String parentNumber = parentNode.getNumber();
                    String sharePcCurrency = parentNode.getCurrency();
                    if (Objects.equals(pcCurrency, sharePcCurrency) && !"Entity".equals(parentNumber)
                            && !(isBackNotCheckNotMergeOrg && Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber)))) {
                        McStatus parentMc = parentDataMap.get(parentId).getMergeStatus();
                        if (parentMc.getFlow().isSubmit()) {
                            tipNumbers.add(parentNumber);
                        }
                    }
                }
                if (!tipNumbers.isEmpty()) {
                    result.add(String.format(MergeMessage.PARENT_HASSUBMIT.getText(), orgNumber, String.join(",", tipNumbers)));
                    continue;
                }
            }

            // 校验权限
            permOrgIds.add(orgId);
            // The parent id is added as well, so a single permission query covers both the org and
            // its parent.
            if (orgNode.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
                permOrgIds.add(orgNode.getParent().getId());
            }
            this.checkedList.add(org);
        }

        if (!permOrgIds.isEmpty()) {
            // The dimension id is taken from the first id in the set, which is an entity member
            // like all the others.
            IDNumberTreeNode firstNode = MemberReader.findEntityMemberById(modelId, permOrgIds.iterator().next());
            Map<Long, PermEnum> permByMemberIds = MemberPermHelper.getPermByMemberIds("bcm_entitymembertree", modelId, permOrgIds, firstNode.getDimId());
            Iterator<DynamicObject> iterator = this.checkedList.iterator();
            while (iterator.hasNext()) {
                DynamicObject org = iterator.next();
                long orgId = org.getLong("id");
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                IDNumberTreeNode parentNode = orgNode.getParent();
                String orgNumber = orgNode.getNumber();
                boolean boolParam = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM021.getNumber());
                Set<String> exceptOrgs = new HashSet<>(8);
                if (boolParam) {
                    exceptOrgs = MemberPermHelper.getExceptOrgs(modelId);
                }
                PermEnum permEnum;
                // With CM021 on, the parent's permission decides for an org whose parent is not
                // the root and which is not in the exception list. In every other case the org's
                // own permission decides.
                if (parentNode != IDNumberTreeNode.NotFoundTreeNode && !"Entity".equals(parentNode.getNumber()) && boolParam && !exceptOrgs.contains(orgNumber)) {
                    permEnum = permByMemberIds.get(parentNode.getId());
                } else {
                    permEnum = permByMemberIds.get(orgId);
                }
                // Anything other than READWRITE, including null when no entry came back, removes
                // the org and adds NONE_PARENTPERM.
                if (PermEnum.READWRITE != permEnum) {
                    result.add(String.format(MergeMessage.NONE_PARENTPERM.getText(), orgNumber));
                    iterator.remove();
                }
            }
        }

        return result;
    }

    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        // The step in the context becomes the step of each new BACK task.
        long stepId = this.ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = this.ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        String opinion = (String) resultMap.get("opinion");
        List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");

            // Each returned org gets its own new task id.
            long taskId = GlobalIdUtil.genGlobalLongId();
            MergeData mergeData = mcDataMap.get(memberId);
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }

            long curTaskId = mcData.getLong("flowtask.id");
            long curStepId = mcData.getLong("flowtask.flowstep.id");
            long lastTaskId = mcData.getLong("flowtask.lasttask.id");
            String lastOpType = "";
            // The restored status follows the step type of the previous task. COMMIT maps to the
            // COMMIT code, NOMAL to the APPR code, and any other type, or no previous task, to
            // "B". A previous task id that is not in taskMap leaves the status "".
            if (lastTaskId != 0) {
                DynamicObject lastTask = taskMap.get(lastTaskId);
                if (lastTask != null) {
                    String stepType = lastTask.getString("flowstep.steptype");
                    if (FlowStepTypeEnum.COMMIT.getValue().equals(stepType)) {
                        lastOpType = StageOpTypeEnum.COMMIT.getCode();
                    } else if (FlowStepTypeEnum.NOMAL.getValue().equals(stepType)) {
                        lastOpType = StageOpTypeEnum.APPR.getCode();
                    } else {
                        lastOpType = "B";
                    }
                }
            } else {
                lastOpType = "B";
            }
            // The record now points at its previous task, which moves it back one step in the
            // flow.
            mcData.set("flowtask", lastTaskId);
            mcData.set("flowstatus", lastOpType);
            mcList.add(mcData);
            // The new task records the step and task being left in laststep and lasttask, so the
            // task chain runs through the abandoned task.
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
            task.set("id", taskId);
            task.set("bizid", mcData.getLong("id"));
            task.set("flowstep", stepId);
            task.set("laststep", curStepId);
            task.set("lasttask", curTaskId);
            task.set("action", StageOpTypeEnum.BACK.getCode());
            task.set("actor", UserServiceHelper.getCurrentUserId());
            task.set("finishtime", TimeServiceHelper.now());
            task.set("opinion", opinion);
            task.set("traceid", RequestContext.get().getTraceId());
            taskList.add(task);
        }

        // The record updates and the task inserts share one transaction. The update is told not to
        // change the modify date.
        try (TXHandle tx = TX.required()) {
            try {
                OperateOption op = OperateOption.create();
                op.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]),op);
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // On any exception the whole transaction is rolled back and the error text is
                // returned in the result instead of being thrown.
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }
}
