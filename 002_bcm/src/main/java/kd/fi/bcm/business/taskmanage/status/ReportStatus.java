/*
 * Controls when a fill-in task may be finished. finish is allowed only when every template or
 * cycle table tied to the user task has been reported for the context entity, scenario, year and
 * period; otherwise it returns a failure box and never reaches the base class. The record helper
 * supplies the task's ids and whether they are cycle tables. Reported ids come from
 * ReportServiceHelper, using the currency of the entity member. cancel adds nothing to the
 * inherited behaviour.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 填报动作状态处理
 */
public class ReportStatus extends AbstractStatus {


    public ReportStatus(StatusContext statusContext) {
        super(statusContext);
    }

    /**
     * A non-null box from checkFinish is a failure and is returned as is; null means every report
     * is in, so the base finish runs.
     */
    @Override
    public ResultBox finish() {
        ResultBox result = checkFinish();
        if (null != result) {
            return result;
        }
        return super.finish();
    }

    @Override
    public ResultBox cancel() {
        return super.cancel();
    }

    /**
     * Returns null when the check passes, or a box with FALSE data and a message naming reports or
     * cycle tables.
     */
    private ResultBox checkFinish(){
        ResultBox resultBox = null;
        //查询是否都已上报
        Pair<Boolean, List<Long>> tplByUsertaskPair = TaskRecordServiceHelper.getTaskRecordTemplateIds(statusContext.getModelId(), statusContext.getEntityMemberId(), statusContext.getUserTaskInfoId(), false);
        boolean isCycletable = tplByUsertaskPair.p1;
        //任务对应报表或者套表id
        Set<Long> tplByUsertask = new HashSet<>(tplByUsertaskPair.p2);
        //非套表时取模板所属的分组
        Set<Long> allTemplates = !isCycletable ? queryTemplateGroup(tplByUsertask) : tplByUsertask;
        //查询有哪些已经上报的
        Set<Long> commitedTemplate = getCommitedTemplate(isCycletable, tplByUsertask);
        //检查已上报集合是否包含所有录入模板，如不包含，提示不满足完成条件
        if (!commitedTemplate.containsAll(allTemplates)) {
            resultBox = ResultBox.of();
            resultBox.setData(Boolean.FALSE);
            resultBox.add(!isCycletable ? ResManager.loadKDString("不满足完成条件，请检查：存在未上报的报表。", "ReportStatus_1", "fi-bcm-business", new Object[0])
                    : ResManager.loadKDString("不满足完成条件，请检查：存在未上报的套表。", "ReportStatus_2", "fi-bcm-business", new Object[0]));
        }
        return resultBox;
    }

    /**
     * 查询已经上报的TPL
     */
    private Set<Long> getCommitedTemplate(boolean isCycletable, Set<Long> cycleIds) {
        long modelId = statusContext.getModelId();
        long entityId = statusContext.getEntityMemberId();
        // The currency comes from the entity member and limits which submitted reports are
        // counted.
        String currencyNumber = MemberReader.findEntityMemberById(modelId, entityId).getCurrency();

        if (!isCycletable) {
            return ReportServiceHelper.getCommitTemplateByReport(statusContext.getModelId(),
                statusContext.getScenarioMemberId(), statusContext.getYearMemberId(),
                statusContext.getPeriodMemberId(), entityId, currencyNumber);
        } else {
            // Only the cycle-table branch narrows the lookup to the task's ids; the template
            // branch passes no id list.
            return ReportServiceHelper.getCommitCycleTableByReport(statusContext.getModelId(),
                statusContext.getScenarioMemberId(), statusContext.getYearMemberId(),
                statusContext.getPeriodMemberId(), entityId, currencyNumber, cycleIds);
        }
    }

    /**
     * 查询模板所属的分组id
     */
    private Set<Long> queryTemplateGroup(Set<Long> templateIds){
        String group = "group";
        // Reads the group field of each template, and templates sharing a group collapse to one id
        // in the set.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", group, new QFilter("id", "in", templateIds).toArray());
        return queryResult.stream().map(e -> e.getLong(group)).collect(Collectors.toSet());
    }

}
