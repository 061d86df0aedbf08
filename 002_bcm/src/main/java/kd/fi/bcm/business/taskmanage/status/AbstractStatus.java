package kd.fi.bcm.business.taskmanage.status;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.context.RequestContext;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * The status of a task activity that is tied to no operation of its own: it is the state of the
 * task record (bcm_taskrecord) of the user task for the organization and period, which finishing
 * sets to done and cancelling back to undone. Activities tied to an operation override the three
 * methods.
 */
public class AbstractStatus {

    /**
     * The values stored in the status field of bcm_taskrecord.
     */
    private static final String DONE = "1";
    private static final String UNDONE = "0";

    protected StatusContext statusContext;

    public AbstractStatus(StatusContext statusContext) {
        this.statusContext = statusContext;
    }

    /** The text shown for the status. */
    public Object show() {
        DynamicObject record = findRecord();
        // No record yet counts as not done.
        boolean done = record != null && DONE.equals(record.getString("status"));
        return done ? ResManager.loadKDString("已完成", "AbstractStatus_0", "fi-bcm-business", new Object[0])
                : ResManager.loadKDString("未完成", "AbstractStatus_1", "fi-bcm-business", new Object[0]);
    }

    public ResultBox finish() {
        // Creates the record when it is missing.
        saveRecord(DONE);
        return getSuccessResult();
    }

    public ResultBox cancel() {
        // Also creates a missing record, so cancelling before finishing leaves an undone record.
        saveRecord(UNDONE);
        return getSuccessResult();
    }

    /** The name of the related operation before the shown state, e.g. "归档：已归档". */
    protected String showPrefix() {
        TaskRelaOperEnum oper = statusContext.getRelaOperEnum();
        // No prefix when the activity is tied to no operation.
        if (oper == null || oper == TaskRelaOperEnum.NULL) {
            return "";
        }
        return oper.getName() + ResManager.loadKDString("：", "AbstractStatus_2", "fi-bcm-business", new Object[0]);
    }

    protected ResultBox getSuccessResult() {
        ResultBox result = ResultBox.of();
        result.setData(Boolean.TRUE);
        return result;
    }

    private DynamicObject findRecord() {
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_taskrecord", "id,status,finisher,finishtime", recordFilter().toArray());
        // When several records match, only the first is read or updated.
        return records.length == 0 ? null : records[0];
    }

    private QFilter recordFilter() {
        // The model is not part of the filter. The user task, organization, scenario, year and
        // period pick the record.
        QFilter filter = new QFilter("usertaskinfo", "=", statusContext.getUserTaskInfoId());
        filter.and("entity", "=", statusContext.getEntityMemberId());
        filter.and("scenario", "=", statusContext.getScenarioMemberId());
        filter.and("year", "=", statusContext.getYearMemberId());
        filter.and("period", "=", statusContext.getPeriodMemberId());
        return filter;
    }

    private void saveRecord(String status) {
        DynamicObject record = findRecord();
        // Key fields are set only on a new record; an existing one keeps its own.
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("bcm_taskrecord");
            record.set("model", statusContext.getModelId());
            record.set("usertaskinfo", statusContext.getUserTaskInfoId());
            record.set("entity", statusContext.getEntityMemberId());
            record.set("scenario", statusContext.getScenarioMemberId());
            record.set("year", statusContext.getYearMemberId());
            record.set("period", statusContext.getPeriodMemberId());
        }
        record.set("status", status);
        // Undone clears the finisher to 0 and the finish time to null, so a cancelled record shows
        // no finisher.
        record.set("finisher", DONE.equals(status) ? RequestContext.get().getCurrUserId() : 0L);
        record.set("finishtime", DONE.equals(status) ? TimeServiceHelper.now() : null);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }
}
