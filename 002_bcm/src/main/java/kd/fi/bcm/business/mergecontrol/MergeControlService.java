/*
 * Serves the merge-control requests of one model, scenario, year and period, each arriving as a
 * FixedItem that is turned into the contexts and queries the lower services need. Flow stages are
 * packed into an McContext by newMcContext and handed to an approve or back executor, while
 * archiving reads the merge data through MergeStatusService and writes back the own-currency row.
 * A progress record ties a run together: saveProgressInfo opens it, saveOrgCacheByCalc gathers the
 * organizations calculated under a cache key built from its id, and checkUpChk or
 * sendMessageByCalc close it through finishProgress. The approval checks read the step rights in
 * bcm_flowstepperm and the flow tasks of the merged children.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.service.mc.McCalculateExecuteService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckScheduleService;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.business.mergecontrol.flow.MergeApproveExecutor;
import kd.fi.bcm.business.mergecontrol.flow.MergeBackExecutor;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * The merge-control operations of a model and period: flow stages (commit, approve, back),
 * archive, the approval rights of the flow steps, the progress records of merge tasks and the check
 * (勾稽) run that follows a calculation.
 */
public class MergeControlService {

    /**
     * Receives the stack of each organization whose checks throw in checkUpChk; the same failure
     * is also written to the progress record.
     */
    private static final Log log = LogFactory.getLog(MergeControlService.class);
    /**
     * The class holds only static final fields, so every caller shares this one instance.
     */
    private static final MergeControlService INSTANCE = new MergeControlService();
    /**
     * Entity of the progress records that saveProgressInfo creates and finishProgress closes.
     */
    private static final String PROGRESS = "bcm_mergeprogressentity";
    /**
     * Entity of the step rights: one row per model, organization and user, with the flow steps
     * that user may act on.
     */
    private static final String STEP_PERM = "bcm_flowstepperm";

    private MergeControlService() {
    }

    /**
     * The only way to get the service, since the constructor is private.
     */
    public static MergeControlService getInstance() {
        return INSTANCE;
    }

    // ------------------------------------------------------------------ flow

    /**
     * Runs one flow stage on the organization of the item (and its descendants with "includeson"):
     * "stageoptype" COMMIT or APPR approves to the step "stepid" (the commit step of the flow when
     * none is given), BACK sends back to the previous step; "isEc" chooses the own-currency or the
     * converted rows.
     */
    public ResultBox stageOp(FixedItem fixedItem, Map<String, Object> dataMap) {
        // The context carries the model, scenario, year and period as id and number, plus the
        // organizations that orgIdsOf picks.
        McContext mcContext = newMcContext(fixedItem);
        // A shallow copy, so the executor can add or remove keys without touching the caller's
        // map.
        mcContext.setDataMap(new HashMap<>(dataMap));
        String opType = (String) dataMap.get("stageoptype");
        Object stepId = dataMap.get("stepid");
        DynamicObject step;
        // An explicit step id wins for every op type, and an empty string counts as none; a value
        // that is not a number makes Long.parseLong throw.
        if (stepId != null && !String.valueOf(stepId).isEmpty()) {
            step = FlowStepServiceHelper.getFlowStep(Long.parseLong(String.valueOf(stepId)));
        } else if (StageOpTypeEnum.BACK.getCode().equals(opType)) {
            // Without a step id, BACK falls back to the flow's START step and every other op type
            // to its COMMIT step.
            step = FlowStepServiceHelper.getFlowStepByType(fixedItem.getModelId(), FlowStepTypeEnum.START.getValue());
        } else {
            step = FlowStepServiceHelper.getFlowStepByType(fixedItem.getModelId(), FlowStepTypeEnum.COMMIT.getValue());
        }
        mcContext.setFlowStep(step);
        // Every op type other than BACK, null and unknown codes included, goes to the approve
        // executor.
        IMergeExecutor executor = StageOpTypeEnum.BACK.getCode().equals(opType) ? new MergeBackExecutor() : new MergeApproveExecutor();
        return executor.doSubmit(mcContext);
    }

    /**
     * The text shown for a flow state: in process, submitted, or the name of the step the current
     * task reached.
     */
    public String getFlowName(IDNumberTreeNode orgNode, String flowStatus, DynamicObject mcData, boolean isEc) {
        // With no merge-status row the organization has not entered the flow, so it shows as
        // pending.
        if (mcData == null) {
            return MergeMessage.FLOW_PENDING.getText();
        }
        // The COMMIT state is tested before any task is read, so a submitted organization shows as
        // submitted even when it has a task.
        if (StageOpTypeEnum.COMMIT.getCode().equals(flowStatus)) {
            return MergeMessage.FLOW_SUBMIT.getText();
        }
        long taskId = mcData.getLong("flowtask.id");
        if (taskId != 0L) {
            DynamicObjectCollection tasks = FlowStepServiceHelper.getFlowTasks(Collections.singleton(taskId));
            // A task whose step has no name, or a task id that finds no task, falls through to the
            // undone text.
            if (!tasks.isEmpty() && tasks.get(0).getString("flowstep.name") != null) {
                return tasks.get(0).getString("flowstep.name");
            }
        }
        return MergeMessage.FLOW_UNDONE.getText();
    }

    /**
     * For each organization whose checks (勾稽) have run: p1 the result of its own-currency reports,
     * p2 of its converted reports, "U" when a report did not pass and "P" otherwise.
     */
    public Map<Long, Pair<String, String>> getChkCheckResult(long modelId, long scenarioId, long yearId, long periodId,
            Collection<Long> orgIds, Collection<Long> chkFormulaIds) {
        Map<Long, Pair<String, String>> result = new HashMap<>(16);
        // Null or empty input gives an empty map without querying.
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scenarioId);
        filter.and("year", "=", yearId);
        filter.and("period", "=", periodId);
        filter.and("org", "in", new ArrayList<>(orgIds));
        // Without formula ids the reports of every check formula count.
        if (chkFormulaIds != null && !chkFormulaIds.isEmpty()) {
            filter.and("chkformula", "in", new ArrayList<>(chkFormulaIds));
        }
        Map<Long, String[]> states = new HashMap<>(16);
        // The result type is stored as text, so it is compared with the index of UNPASS as a
        // string.
        String unpass = String.valueOf(ChkResultTypeEnum.UNPASS.getIndex());
        for (DynamicObject report : QueryServiceHelper.query("bcm_chkreport", "org,process.number,chkresulttype", filter.toArray())) {
            // Only organizations with at least one report enter the map, and each starts as passed
            // on both sides.
            String[] state = states.computeIfAbsent(report.getLong("org"), k -> new String[] {"P", "P"});
            // Side 0 takes reports of processes in ERptProcess (own currency); every other process
            // counts as side 1. For example, a failed report in an ERptProcess process plus a
            // passed one elsewhere gives ("U", "P").
            int side = ParamConstant.ERptProcess.contains(report.getString("process.number")) ? 0 : 1;
            // Once a side is "U" no later row resets it, so the order of the rows does not matter.
            if (unpass.equals(report.getString("chkresulttype"))) {
                state[side] = "U";
            }
        }
        states.forEach((orgId, s) -> result.put(orgId, Pair.onePair(s[0], s[1])));
        return result;
    }

    /**
     * The approval rights of the current user on the organizations: for an organization whose
     * rights are set, the user's row (without steps when the user has none); organizations without
     * any setting are open to everyone and not in the map.
     */
    public Map<String, DynamicObject> getApprPerm(long modelId, Set<String> orgNumbers) {
        Map<String, DynamicObject> perms = new HashMap<>(16);
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return perms;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("entity.number", "in", new ArrayList<>(orgNumbers));
        DynamicObject[] rows = BusinessDataServiceHelper.load(STEP_PERM, "id,model,entity,user,flowsteps", filter.toArray());
        // Rights are judged for the user of the current request only.
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject row : rows) {
            String org = row.getString("entity.number");
            // put overwrites a placeholder left by another user's row, so the user's own row
            // always wins whatever the order of the rows.
            if (row.getLong("user") == userId) {
                perms.put(org, row);
            } else {
                // The empty placeholder marks the organization as restricted; its empty step list
                // makes checkApprPerm answer false.
                perms.putIfAbsent(org, BusinessDataServiceHelper.newDynamicObject(STEP_PERM));
            }
        }
        return perms;
    }

    /**
     * An organization missing from the map, whether it has no setting or was never asked for,
     * passes; otherwise the step id must be among the row's flow steps.
     */
    public boolean checkApprPerm(Map<String, DynamicObject> org2Perm, String orgNumber, long stepId) {
        DynamicObject perm = org2Perm.get(orgNumber);
        if (perm == null) {
            return true;
        }
        return perm.getDynamicObjectCollection("flowsteps").stream().anyMatch(s -> s.getLong("fbasedataid.id") == stepId);
    }

    /** The user may act on the step of the given sort for the organization. */
    public boolean hasStepAuth(long modelId, long userId, int stepSort, long orgId) {
        // Unlike checkApprPerm this compares the step's sort number, not its id, and reads the
        // rights of one organization by id.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("entity", "=", orgId);
        DynamicObject[] rows = BusinessDataServiceHelper.load(STEP_PERM, "id,model,entity,user,flowsteps", filter.toArray());
        // An organization with no rows at all is open to every user.
        if (rows.length == 0) {
            return true;
        }
        for (DynamicObject row : rows) {
            // Rows of other users never grant; only the given user's row with a step of the same
            // sort does.
            if (row.getLong("user") == userId && row.getDynamicObjectCollection("flowsteps").stream()
                    .anyMatch(s -> s.getInt("fbasedataid.sort") == stepSort)) {
                return true;
            }
        }
        return false;
    }

    /** The organizations among {@code orgNumbers} the period's merge structure does not merge. */
    public Set<String> getNonMergeOrgs(long modelId, long scenarioId, long yearId, long periodId, Set<String> orgNumbers) {
        // retainAll works on a copy, which keeps only the numbers that are also in orgNumbers; a
        // null orgNumbers makes it throw.
        Set<String> noMerge = new HashSet<>(MergeControlHelper.getNoMergeByNumber(modelId, scenarioId, yearId, periodId));
        noMerge.retainAll(orgNumbers);
        return noMerge;
    }

    /**
     * A merge organization may not be approved to a step higher than the step its merged children
     * have reached: the numbers of the children that have neither submitted nor reached the step,
     * or null.
     */
    public String checkSubLevel(long modelId, long scenarioId, long yearId, long periodId, long orgId, int stepSort) {
        // Only the direct children that the period's merge structure merges are checked.
        List<Long> childIds = mergedChildren(modelId, scenarioId, yearId, periodId, orgId);
        if (childIds.isEmpty()) {
            return null;
        }
        // Merge data is fetched for all children at once, keyed by child id; a child without data
        // is absent.
        Map<Long, MergeData> children = MergeStatusService.getInstance().batchGetMcData(modelId, scenarioId, yearId, periodId, childIds);
        Set<Long> taskIds = new HashSet<>(16);
        children.values().forEach(d -> {
            // Only own-currency rows that have a flow task give a step sort.
            if (d.getEcData() != null && d.getEcData().getLong("flowtask.id") != 0L) {
                taskIds.add(d.getEcData().getLong("flowtask.id"));
            }
        });
        // The merge function keeps the first sort if a task id repeats, instead of throwing on a
        // duplicate key.
        Map<Long, Integer> taskSort = FlowStepServiceHelper.getFlowTasks(taskIds).stream()
                .collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getInt("flowstep.sort"), (a, b) -> a));
        Set<String> lower = new LinkedHashSet<>(4);
        for (Long childId : childIds) {
            MergeData data = children.get(childId);
            // A submitted child passes whatever step its task shows.
            if (data != null && data.getMergeStatus().getFlow().isSubmit()) {
                continue;
            }
            // A child with no data, no own-currency row or no task counts as sort 0, below any
            // step with a positive sort.
            int sort = 0;
            if (data != null && data.getEcData() != null) {
                sort = taskSort.getOrDefault(data.getEcData().getLong("flowtask.id"), 0);
            }
            // Example: for stepSort 3, a child at sort 2 is listed, while a child at sort 3 passes
            // because 3 < 3 is false.
            if (sort < stepSort) {
                lower.add(MemberReader.findEntityMemberById(modelId, childId).getNumber());
            }
        }
        // Numbers keep the order of the children, e.g. "A01,A02".
        return lower.isEmpty() ? null : String.join(",", lower);
    }

    /**
     * The merged children in another currency whose rows converted to this organization's currency
     * are not committed, as numbers, or null.
     */
    public String checkSubPcStatus(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        Set<String> notCommitted = new LinkedHashSet<>(4);
        for (Long childId : mergedChildren(modelId, scenarioId, yearId, periodId, orgId)) {
            IDNumberTreeNode child = MemberReader.findEntityMemberById(modelId, childId);
            // Children in the parent's currency need no conversion and are skipped.
            if (Objects.equals(child.getCurrency(), org.getCurrency())) {
                continue;
            }
            // Reading in the parent's currency gives the child's converted rows, whose own flow
            // (getPcFlow) must be submitted.
            MergeData data = MergeStatusService.getInstance().readMcData(modelId, scenarioId, yearId, periodId, childId, org.getCurrency());
            if (!data.getMergeStatus().getPcFlow().isSubmit()) {
                notCommitted.add(child.getNumber());
            }
        }
        return notCommitted.isEmpty() ? null : String.join(",", notCommitted);
    }

    /**
     * Direct children only; deeper descendants are reached when their own parents are checked.
     */
    private List<Long> mergedChildren(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        Set<String> noMerge = MergeControlHelper.getNoMergeByNumber(modelId, scenarioId, yearId, periodId);
        return org.getChildren().stream().filter(c -> !noMerge.contains(c.getNumber())).map(IDNumberTreeNode::getId)
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ archive

    /**
     * Archives the organization of the item: possible once its own-currency flow is submitted.
     */
    public ResultBox archive(FixedItem fixedItem) {
        return setArchive(fixedItem, true);
    }

    public ResultBox cancelArchive(FixedItem fixedItem) {
        return setArchive(fixedItem, false);
    }

    /**
     * Organizations are handled one by one: missing data and cancelling an unarchived organization
     * only add a message, an unsubmitted organization adds an error, and the others are collected
     * and saved together.
     */
    private ResultBox setArchive(FixedItem fixedItem, boolean archive) {
        ResultBox result = ResultBox.of();
        long modelId = fixedItem.getModelId();
        List<Long> orgIds = orgIdsOf(fixedItem);
        Map<Long, MergeData> data = MergeStatusService.getInstance().batchLoadMcData(modelId, fixedItem.getScenarioId(),
                fixedItem.getFyId(), fixedItem.getPeriodId(), orgIds);
        List<DynamicObject> changed = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            MergeData mergeData = data.get(orgId);
            String number = MemberReader.findEntityMemberById(modelId, orgId).getNumber();
            // Without an own-currency row there is nothing to archive, so the organization is
            // reported and skipped.
            if (mergeData == null || mergeData.getEcData() == null) {
                result.add(String.format(MergeMessage.NONE_TASK.getText(), number));
                continue;
            }
            McStatus status = mergeData.getMergeStatus();
            if (archive) {
                // Archiving an organization that is already archived changes nothing and adds no
                // message.
                if (status.getArchive().isArchive()) {
                    continue;
                }
                if (!status.getFlow().isSubmit()) {
                    result.addError(String.format(MergeMessage.NOT_SUBMIT.getText(), number));
                    continue;
                }
            } else if (!status.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.NOT_ARCHIVE.getText(), number));
                continue;
            }
            // Only the own-currency row carries the archive status; converted rows are left as
            // they are.
            mergeData.getEcData().set("archivestatus", archive ? McStatus.ARCHIVED : McStatus.UNARCHIVED);
            changed.add(mergeData.getEcData());
        }
        // One save for all changed rows, and none when nothing changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /**
     * The organization list wins, and the single organization is used only when the list is null
     * or empty; list entries that are not SimpleItem make the cast throw.
     */
    private static List<Long> orgIdsOf(FixedItem fixedItem) {
        List<Long> ids = new ArrayList<>(4);
        if (fixedItem.getOrgList() != null) {
            for (Object org : fixedItem.getOrgList()) {
                ids.add(((SimpleItem) org).getId());
            }
        }
        if (ids.isEmpty() && fixedItem.getOrg() != null) {
            ids.add(fixedItem.getOrg().getId());
        }
        return ids;
    }

    /**
     * Member numbers are looked up by id in the model, so each id must exist there or the
     * getNumber calls fail.
     */
    private static McContext newMcContext(FixedItem fixedItem) {
        long modelId = fixedItem.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        McContext mcContext = new McContext(SimpleItem.newOne(modelId, modelNum),
                SimpleItem.newOne(fixedItem.getScenarioId(), MemberReader.findScenaMemberById(modelId, fixedItem.getScenarioId()).getNumber()),
                SimpleItem.newOne(fixedItem.getFyId(), MemberReader.findFyMemberById(modelId, fixedItem.getFyId()).getNumber()),
                SimpleItem.newOne(fixedItem.getPeriodId(), MemberReader.findPeriodMemberById(modelId, fixedItem.getPeriodId()).getNumber()));
        List<SimpleItem> orgs = new ArrayList<>(4);
        for (Long orgId : orgIdsOf(fixedItem)) {
            orgs.add(SimpleItem.newOne(orgId, MemberReader.findEntityMemberById(modelId, orgId).getNumber()));
        }
        mcContext.setOrgList(orgs);
        return mcContext;
    }

    // ------------------------------------------------------------------ progress and checks

    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean isMerge) {
        // Same as the full form with isMergeAll false.
        return saveProgressInfo(fixedItem, orgId, taskType, isMerge, false);
    }

    /**
     * Creates the progress record of a merge task started now by the current user, in process.
     */
    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean isMerge, boolean isMergeAll) {
        DynamicObject progress = BusinessDataServiceHelper.newDynamicObject(PROGRESS);
        progress.set("issueid", fixedItem.getModelId());
        progress.set("scenarioid", fixedItem.getScenarioId());
        progress.set("yearid", fixedItem.getFyId());
        progress.set("periodid", fixedItem.getPeriodId());
        progress.set("orgid", orgId);
        progress.set("userid", RequestContext.get().getCurrUserId());
        progress.set("tasktype", taskType);
        progress.set("ismerge", isMerge);
        progress.set("ismergeall", isMergeAll);
        // Every record starts in process; finishProgress later sets success or failure.
        progress.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
        progress.set("begintime", TimeServiceHelper.now());
        progress.set("deletestatus", 0);
        // Saved at once so the record exists while the task runs; the returned object carries its
        // primary key.
        SaveServiceHelper.save(new DynamicObject[] {progress});
        return progress;
    }

    public void checkUpChk(FixedItem fixedItem, SimpleItem org, long progressId, boolean isMerge, String source) {
        // Same as the full form with isMergeAll false, so only the organization itself is checked.
        checkUpChk(fixedItem, org, progressId, isMerge, source, false);
    }

    /**
     * Runs the checks (勾稽) of the organization, and with a merge of all organizations those of
     * every organization below it, then closes the progress record: done, or failed with the
     * organizations whose checks did not run. {@code source} tells where the check was started:
     * "0" a merge, "1" a calculation, "2" a conversion.
     */
    public void checkUpChk(FixedItem fixedItem, SimpleItem org, long progressId, boolean isMerge, String source, boolean isMergeAll) {
        long modelId = fixedItem.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        String fyNum = MemberReader.findFyMemberById(modelId, fixedItem.getFyId()).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, fixedItem.getPeriodId()).getNumber();
        String sceneNum = MemberReader.findScenaMemberById(modelId, fixedItem.getScenarioId()).getNumber();
        List<String> orgNumbers = new ArrayList<>(8);
        orgNumbers.add(org.getNumber());
        // Descendants are added only when both flags are set; isMergeAll alone is ignored.
        if (isMerge && isMergeAll) {
            MemberReader.findEntityMemberById(modelId, org.getId()).getAllChildren().forEach(c -> orgNumbers.add(c.getNumber()));
        }
        // a merge checks the merge processes too; a calculation or conversion the company's report
        // in its own and in its parent's currency
        List<String> processes = new ArrayList<>(isMerge ? ParamConstant.MergeProcess : ParamConstant.ERptProcess);
        if (!isMerge) {
            processes.addAll(ParamConstant.RptProcess);
        }
        StringBuilder failed = new StringBuilder();
        for (String orgNumber : orgNumbers) {
            // Each organization runs in its own try, so one failure does not stop the checks of
            // the rest.
            try {
                ICalContext calContext = new CalContext(modelNum, orgNumber, fyNum, periodNum, sceneNum, null);
                calContext.setProperty("orgId", MemberReader.findEntityMemberByNum(modelNum, orgNumber).getId());
                // Each context gets its own copy of the process list.
                calContext.setProcessList(new ArrayList<>(processes));
                calContext.setProperty("chksource", source);
                ChkCheckScheduleService.getInstance().check(new CalculateService(calContext));
            } catch (Exception e) {
                log.error(String.format("checkUpChk org[%s] error: ", orgNumber), e);
                failed.append(orgNumber).append(": ").append(ThrowableHelper.toString(e)).append('\n');
            }
        }
        // With no failures an empty text is passed, and the final status then rests on any
        // failures already stored in the record.
        finishProgress(progressId, failed.toString());
    }

    /**
     * Ends the progress record of a merge run: done, or failed when the run logged errors.
     */
    public void sendMessageByCalc(long progressId, Long entryOrgId, FixedItem fixedItem) {
        // Passing null adds nothing, so failures stored earlier in the run decide the status; the
        // cached list of calculated organizations is then dropped.
        finishProgress(progressId, null);
        AppCacheServiceHelper.remove(calcOrgsKey(progressId));
    }

    /** Notes that the run calculated the organization. */
    public void saveOrgCacheByCalc(long progressId, String orgNumber, long modelId) {
        // Id 0 means the run has no progress record, so nothing is noted.
        if (progressId == 0L) {
            return;
        }
        String key = calcOrgsKey(progressId);
        // The cache holds the numbers joined by commas; the linked set keeps the first order and
        // drops repeats, e.g. "A,B" plus "A" stays "A,B" and plus "C" gives "A,B,C".
        String orgs = AppCacheServiceHelper.getString(key);
        Set<String> numbers = new LinkedHashSet<>(8);
        if (orgs != null && !orgs.isEmpty()) {
            Collections.addAll(numbers, orgs.split(","));
        }
        numbers.add(orgNumber);
        AppCacheServiceHelper.put(key, String.join(",", numbers));
    }

    private static String calcOrgsKey(long progressId) {
        return "MergeCalcOrgs$" + progressId;
    }

    private void finishProgress(long progressId, String failedLog) {
        // Id 0 or a record that no longer exists leaves nothing to close.
        if (progressId == 0L) {
            return;
        }
        DynamicObject progress = BusinessDataServiceHelper.loadSingle(progressId, PROGRESS);
        if (progress == null) {
            return;
        }
        String old = progress.getString("failedlog");
        // New failures are appended to the stored text, never replacing it.
        if (failedLog != null && !failedLog.isEmpty()) {
            progress.set("failedlog", (old == null ? "" : old) + failedLog);
        }
        String all = progress.getString("failedlog");
        // Status comes from the whole stored text: null, empty or blank means success, anything
        // else failure. Example: stored "X: err" and a new null gives failure.
        progress.set("fstatus", all == null || all.trim().isEmpty() ? ProgressStatusEnum.SUCCESS.getCode() : ProgressStatusEnum.FAIL.getCode());
        progress.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {progress});
    }

    /**
     * Calculates one organization by numbers (after data was brought in), as the merge-control list
     * does.
     */
    public void executeCalculate(String modelNum, String orgNum, String sceneNum, String fyNum, String periodNum) {
        // The model and every member are found by number, so each number must exist in the model.
        long modelId = MemberReader.findModelIdByNum(modelNum);
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, orgNum);
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(modelId, modelNum), SimpleItem.newOne(org.getId(), orgNum),
                SimpleItem.newOne(MemberReader.findFyMemberByNum(modelNum, fyNum).getId(), fyNum),
                SimpleItem.newOne(MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId(), periodNum),
                SimpleItem.newOne(MemberReader.findScenaMemberByNum(modelNum, sceneNum).getId(), sceneNum), false);
        // The run starts from the organization itself.
        ctx.setEntryOrgId(org.getId());
        // The calculation runs as the user of the current request.
        ctx.setUserId(RequestContext.get().getCurrUserId());
        new McCalculateExecuteService().executeService(ctx);
    }
}
