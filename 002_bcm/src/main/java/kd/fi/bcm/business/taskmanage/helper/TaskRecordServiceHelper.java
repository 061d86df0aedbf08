package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.Pair;

/**
 * What the task records of a user task rest on: the report templates (or cycle tables) the task
 * asks to be reported.
 */
public class TaskRecordServiceHelper {

    private TaskRecordServiceHelper() {
    }

    /**
     * p1: the task is bound to cycle tables rather than templates; p2: the ids of its templates or
     * cycle tables. Unless {@code allTemplates}, templates not distributed to the organization are
     * left out, since the organization does not report them.
     */
    public static Pair<Boolean, List<Long>> getTaskRecordTemplateIds(long modelId, long orgId, long userTaskInfoId, boolean allTemplates) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(userTaskInfoId, "bcm_usertaskinfo");
        List<Long> ids = new ArrayList<>(8);
        // A task that cannot be loaded gives no ids and is reported as a template task.
        if (task == null) {
            return Pair.onePair(Boolean.FALSE, ids);
        }
        boolean isCycleTable = task.getBoolean("iscycletable");
        // Cycle tables are returned as bound; the distribution check applies only to templates.
        if (isCycleTable) {
            // Each row of the collection refers to one cycle table through fbasedataid.
            task.getDynamicObjectCollection("cycletables").forEach(c -> ids.add(c.getLong("fbasedataid.id")));
            return Pair.onePair(Boolean.TRUE, ids);
        }
        // Null stands for "no check", so every template passes.
        Set<Long> distributed = allTemplates ? null : TemplateDistributionOrgUtil.getDisTemplateByOrg(modelId, orgId);
        task.getDynamicObjectCollection("templates").forEach(t -> {
            long templateId = t.getLong("fbasedataid.id");
            // Templates keep the order they have on the task.
            if (distributed == null || distributed.contains(templateId)) {
                ids.add(templateId);
            }
        });
        return Pair.onePair(Boolean.FALSE, ids);
    }
}
