package kd.fi.bcm.business.serviceHelper;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 我的任务: the tasks of the users over reports (bcm_mytask, by report).
 */
public class MyTaskStatusHelper {

    private MyTaskStatusHelper() {
    }

    /**
     * Brings the tasks of the reports in line with them: with isDelete the tasks of deleted
     * reports go; otherwise they take the reports' current status.
     */
    public static void synchronizeTaskStatusForPK(Object[] reportIds, boolean isDelete) {
        // Null or empty input touches nothing.
        if (reportIds == null || reportIds.length == 0) {
            return;
        }
        QFilter filter = new QFilter("report", QCP.in, Arrays.asList(reportIds));
        if (isDelete) {
            // Deletes by filter without loading the tasks.
            DeleteServiceHelper.delete("bcm_mytask", new QFilter[] {filter});
            return;
        }
        DynamicObject[] tasks = BusinessDataServiceHelper.load("bcm_mytask", "report,status,modifytime", new QFilter[] {filter});
        for (DynamicObject task : tasks) {
            DynamicObject report = task.getDynamicObject("report");
            // A task whose report reference is empty gets a null status.
            task.set("status", report == null ? null : report.getString("reportstatus"));
            // Every matched task is stamped, even when its status is unchanged.
            task.set("modifytime", new Date());
        }
        // All tasks go in one save call.
        SaveServiceHelper.save(tasks);
    }
}
