/*
 * Generates automatic entries for a single organization and records the outcome in the shared log.
 * excute first runs checkCanContinue; if the org passes, it takes a distributed lock keyed by
 * model, scenario, year, period and org number. Under that lock it generates elimination entries
 * for non-leaf orgs, then adjustment entries. Each generator returns a count and an execution-log
 * text, which addPairResult merges into tmpLog per message template; excute turns tmpLog into
 * messages in msgHandler and reports either success with optional warnings or an error.
 */
package kd.fi.bcm.business.adjust.task.batchOrgDisPatchTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustBatchCreateCommonEntryOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.PermEnum;

import org.apache.commons.lang3.StringUtils;

public class DetailOrgTask extends AbstractOrgTask {
    /**
     * Collects every message for this org; before it is written to the log it is prefixed with the
     * org number and name.
     */
    private final StringBuilder msgHandler = new StringBuilder();

    /**
     * Keyed by a message template containing %s; the value holds the summed count and the
     * comma-joined execution-log texts for that template.
     */
    private final Map<String, Pair<Integer, String>> tmpLog = new HashMap<>();

    public DetailOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, OrgTreeNode orgNode, AdjRecordLog log) {
        super(ctx, param, orgNode, log);
    }

    private boolean checkCanContinue() {
        // Without a resolved member or a parent the check stops here without adding any message.
        if (getOrgNode() == null || getOrgNode().getParent() == null) {
            return false;
        }
        // Parent number and own number joined with "!"; only the period-status message is prefixed
        // with it.
        String orgPath = getOrgNode().getParent().getNumber().concat("!").concat(getOrgNode().getNumber());

        // The checks run in order and the first failing one appends its message and returns false:
        // entry period not open, permission other than read-write, archived status, submitted
        // flow, quote-locked org.
        if (!PeriodSettingHelper.checkPeriodStatus(getCtx().getModelId(), getOrgNode().getNumber(), getCtx().getScenarioId(),
                getCtx().getFyId(), getCtx().getPeriodId(), "entrystatus")) {
            msgHandler.append(orgPath).append(ResManager.loadKDString("生成自动分录失败，因为组织期间未开启。",
                    "DetailOrgTask_1", "fi-bcm-business", new Object[0]));
            return false;
        }

        if (PermEnum.READWRITE.getValue() != getOrgPerm(getOrgNode().getId())) {
            msgHandler.append(ResManager.loadKDString("组织无权或者只读不能参与生成自动分录",
                    "DetailOrgTask_2", "fi-bcm-business", new Object[0]));
            return false;
        }

        McStatus mc = McStatus.getMcStatus(getCtx().getModelId(), getOrgNode().getId(), getCtx().getScenarioId(),
                getCtx().getFyId(), getCtx().getPeriodId());
        if (mc.getArchive().isArchive()) {
            msgHandler.append(ResManager.loadKDString("所选组织的智能合并状态已归档，不能执行操作。",
                    "DetailOrgTask_3", "fi-bcm-business", new Object[0]));
            return false;
        }

        if (mc.getFlow().isSubmit()) {
            msgHandler.append(ResManager.loadKDString("智能合并中组织的状态不是“处理中”，不能执行操作。",
                    "DetailOrgTask_4", "fi-bcm-business", new Object[0]));
            return false;
        }

        // 引用主数据锁定的组织，不能批量生成自动分录
        if (MergeControlHelper.isQuoteLocked(getCtx().getModelId(), getCtx().getScenarioId(),
                getCtx().getFyId(), getCtx().getPeriodId(), getOrgNode().getId())) {
            msgHandler.append(AdjustSceneVersionValidator.packErrorMsg(getOrgNode().getNumber(),
                    getCtx().getFyNum(), getCtx().getPeriodNum()));
            return false;
        }

        return true;
    }

    @Override
    public void excute() {
        // AtomicBoolean lets the tmpLog lambda below mark the task as failed.
        AtomicBoolean isSuccess = new AtomicBoolean(true);
        try {
            isSuccess.set(checkCanContinue());
            if (isSuccess.get()) {
                String orgNumLockKey = String.format("/DetailOrgTask/%s/%s/%s/%s/%s", getCtx().getModelNum(), getCtx().getScenariodNum(),
                        getCtx().getFyNum(), getCtx().getPeriodNum(), getOrgNode().getNumber());

                // If the lock is not obtained the lambda is skipped and tmpLog stays empty, so the
                // loop below adds nothing. Elimination entries are generated only for non-leaf
                // orgs, and before the adjustment entries.
                tryLock(orgNumLockKey, e -> {
                    if (!getOrgNode().isLeaf()) {
                        excuteElimEntryDispatcher();
                    }
                    excuteAdjustDispatcher();
                });

                // For each template the count is filled into %s when positive; a non-empty log
                // text marks failure and is appended after the count line, which then uses 0 if
                // nothing was generated. For example (3, "") gives one line with 3 and keeps
                // success, while (0, "x") gives the line with 0 plus the log text and fails the
                // org. HashMap order decides the message order.
                tmpLog.forEach((str, result) -> {
                    if (result.p1 > 0) {
                        msgHandler.append(String.format(str, result.p1));
                    }
                    if (StringUtils.isNotEmpty(result.p2)) {
                        if (result.p1 < 1) {
                            msgHandler.append(String.format(str, 0));
                        }
                        msgHandler.append(String.format(ResManager.loadKDString("执行日志为“%s”。",
                                "DetailOrgTask_5", "fi-bcm-business", new Object[0]), result.p2)).append(",");
                        isSuccess.set(false);
                    }
                });
            }
        } catch (Throwable t) {
            // Any Throwable, including Errors, is turned into message text and fails this org, so
            // the exception does not leave excute.
            msgHandler.append(AdjustmentServiceHelper.toString_Adj(t));
            isSuccess.set(false);
        }
        // A success reaches the log as a warning only when some message was produced; a failure
        // always adds an error message with the same heading.
        if (isSuccess.get()) {
            getLog().addSuccessCount();
            if (msgHandler.length() > 0) {
                msgHandler.insert(0, String.format(ResManager.loadKDString("%s组织执行情况如下：", "DetailOrgTask_6", "fi-bcm-business", new Object[0]),
                        getOrgNode().getNumber().concat("|").concat(getOrgNode().getName())));
                getLog().addWarningMsg(msgHandler.toString());
            }
        } else {
            msgHandler.insert(0, String.format(ResManager.loadKDString("%s组织执行情况如下：", "DetailOrgTask_6", "fi-bcm-business", new Object[0]),
                    getOrgNode().getNumber().concat("|").concat(getOrgNode().getName())));
            getLog().addErrorMsg(msgHandler.toString());
        }
    }

    private void excuteElimEntryDispatcher() {
        // Runs once per unit elimination process of the model, so counts and log texts for the
        // same template are summed across processes in tmpLog.
        if (getParam().isCreateElim()) {
            List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(getCtx().getModelId());
            for (List<String> process : elimProcess) {
                if (getParam().isCommonPaperSelected()) {
                    Pair<Integer, String> result = createCommonPaperEntries(1, process);
                    addPairResult(result,
                            ResManager.loadKDString("共生成%s条来源于普通分录底稿的抵销类分录。", "DetailOrgTask_7", "fi-bcm-business", new Object[0]));

                }

                if (getParam().isInvestTempSelected()) {
                    Pair<Integer, String> result = createInvEntries(1, process);
                    addPairResult(result,
                            ResManager.loadKDString("共生成%s条来源于权益抵销模板的抵销类分录。", "DetailOrgTask_8", "fi-bcm-business", new Object[0]));
                }

                // Papers are generated before the entries taken from those papers, within the same
                // process.
                if (getParam().isInvSheetPaperSelected()) {
                    // 生成抵销底稿
                    Pair<Integer, String> paperResult = createInvPaper(process);
                    addPairResult(paperResult, ResManager.loadKDString("共生成%s个抵销底稿。", "DetailOrgTask_9", "fi-bcm-business", new Object[0]));
                    // 自动生成内部单位抵销分录
                    Pair<Integer, String> resultStr = createInvPaperEntries(process);
                    addPairResult(resultStr, ResManager.loadKDString("共生成%s个来源于权益抵销底稿模板的抵销类分录。", "DetailOrgTask_10", "fi-bcm-business", new Object[0]));
                }
            }
        }
    }

    private void excuteAdjustDispatcher() {
        if (getParam().isCreateAdjust()) {
            // The flag is set only around the two adjustment generators below and removed after
            // them.
            ThreadCache.put("all_in_one_thread_invest", true);
            if (getParam().isCommonPaperSelected()) {
                Pair<Integer, String> result = createCommonPaperEntries(2, null);
                addPairResult(result, ResManager.loadKDString("共生成%s条来源于普通分录底稿的调整类分录。", "DetailOrgTask_11", "fi-bcm-business", new Object[0]));
            }

            if (getParam().isInvestTempSelected()) {
                Pair<Integer, String> result = createInvEntries(2, null);
                addPairResult(result, ResManager.loadKDString("共生成%s条来源于权益抵销模板的调整类分录。", "DetailOrgTask_12", "fi-bcm-business", new Object[0]));
            }
            ThreadCache.remove("all_in_one_thread_invest");
        }
    }

    /**
     * 这个方法，不需要加组织维度，因为，当前已经是到单个组织下的
     */
    private void addPairResult(Pair<Integer, String> result, String key) {
        // Negative counts become 0 and a null text becomes empty. For an existing key the counts
        // are added and non-blank texts joined with a comma, e.g. stored (2, "a") plus new (3, " b
        // ") gives (5, "a,b").
        int count = Math.max(0, result.p1);
        Pair<Integer, String> tmp = tmpLog.get(key);
        if (tmp == null) {
            tmpLog.put(key, Pair.onePair(count, result.p2 == null ? "" : result.p2.trim()));
        } else {
            List<String> reStrList = new ArrayList<>();
            if (StringUtils.isNotBlank(tmp.p2)) {
                reStrList.add(tmp.p2);
            }
            if (StringUtils.isNotBlank(result.p2)) {
                reStrList.add(result.p2.trim());
            }
            tmpLog.put(key, Pair.onePair(tmp.p1 + count, String.join(",", reStrList)));
        }
    }

    /**
     * elimTemplateType = 1,抵销类分录；2,调整类分录.
     */
    private Pair<Integer, String> createInvEntries(int elimTemplateType, List<String> process) {
        // The org's own currency: for type 1 it is the unit currency, for type 2 it is the detail
        // entity's currency.
        DynamicObject orgDy = OrgCurrencyServiceHelper.getOrgModelAndCurrency(getOrgNode().getId(),
                getCtx().getFyId(), getCtx().getPeriodId());
        Set<Long> investedTemplateIds = getParam().getInvestedTemplateIds();
        // 创建抵销分录生成服务对象
        InvElimGenerateService service;
        if (elimTemplateType == 2) {
            // Adjustment mode uses the parent org's currency as unit currency and builds the
            // service for the parent, unless the parent's number is "Entity", in which case the
            // org itself is the unit. The org is then named as the detail entity; process is not
            // used in this branch.
            DynamicObject unit = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(getOrgNode().getId(), getCtx().getFyId(), getCtx().getPeriodId());
            // 明细子点执行时走到这里单位取的是叶子组织，但是实际取值的时候要用到该组织的父组织，这里处理一下
            IDNumberTreeNode parent = this.getOrgNode().getParent();
            Long orgId = parent.getId();
            if ("Entity".equals(parent.getNumber())) {
                orgId = this.getOrgNode().getId();
            }
            service = new InvElimGenerateService(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(),
                    getCtx().getPeriodId(), orgId, getCtx().getCslId(), true, investedTemplateIds);
            // 设置抵销模板类型
            service.addUnitCurrency(unit.getString("currency.number"), unit.getLong("currency.id"))
                    .setElimTemplateType(2);
            // 单独指定明细点
            service.setDetailEntity(Pair.onePair(getOrgNode().getId(), getOrgNode().getNumber()));
            service.setDetailEntityCurrency(Pair.onePair(orgDy.getLong("currency.id"), orgDy.getString("currency.number")));
        } else {
            IDNumberTreeNode org = getOrgNode();
            // Elimination mode builds the service for this org with its own currency and limits
            // generation to the given process.
            service = new InvElimGenerateService(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(),
                    getCtx().getPeriodId(), org.getId(), getCtx().getCslId(), true, investedTemplateIds);
            service.addUnitCurrency(orgDy.getString("currency.number"), orgDy.getLong("currency.id"))
                    .setElimTemplateType(1);
            // 指定流程
            service.setSpecifiedProcess(process);
        }
        // 生成分录
        return service.generate();
    }

    private Pair<Integer, String> createInvPaper(List<String> process) {
        IDNumberTreeNode org = getOrgNode();
        InvElimPaperGenerateService paperGenService = new InvElimPaperGenerateService(getCtx().getModelId(),
                getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(), org.getId());
        // 指定流程，只生成流程树节点下的抵销底稿
        paperGenService.setSpecifiedProcess(process);
        return paperGenService.generatePaper();
    }

    private Pair<Integer, String> createInvPaperEntries(List<String> process) {
        IDNumberTreeNode org = getOrgNode();
        InvElimSpreadGenerateService elimGenService = new InvElimSpreadGenerateService(getCtx().getModelId(),
                getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(), org.getId());
        // 指定流程，只生成流程树节点下的抵销分录
        elimGenService.setSpecifiedProcess(process);
        // Only the count of the result is kept and the text is dropped, so this source never marks
        // the org as failed.
        Tuple<Integer, Set<Long>, String> result = elimGenService.generate();
        return new Pair(result.p1, null);
    }

    private Pair<Integer, String> createCommonPaperEntries(int elimTemplateType, List<String> process) {
        Set<Long> commonPaperIds = getParam().getCommonPaperIds();
        // The same operation serves both entry types; type 2 calls pass a null process, and the
        // process is applied only for type 1.
        AdjustBatchCreateCommonEntryOperation commonEntryOperation = new AdjustBatchCreateCommonEntryOperation(getCtx(), getOrgNode().getId(), commonPaperIds);
        // 设置抵销模板类型
        commonEntryOperation.setElimTemplateType(elimTemplateType);
        if (elimTemplateType == 1) {
            // 指定流程，只生成流程树节点下的抵销分录
            commonEntryOperation.setSpecifiedProcess(process);
        }
        return commonEntryOperation.generate();
    }
}
