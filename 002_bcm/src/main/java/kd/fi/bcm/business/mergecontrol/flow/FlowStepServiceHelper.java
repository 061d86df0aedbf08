package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The steps of a model's merge flow (bcm_flowstep: ordered by sort, typed start / normal / commit)
 * and the tasks (bcm_flowtask) that record each stage operation done on a merge-control row.
 */
public class FlowStepServiceHelper {

    private static final String TASK_FIELDS = "id,bizid,flowstep,flowstep.number,flowstep.name,flowstep.sort,flowstep.steptype,"
            + "laststep,lasttask,action,actor,finishtime,opinion";

    private FlowStepServiceHelper() {
    }

    public static DynamicObjectCollection getFlowTasks(Collection<Long> taskIds) {
        // Null or empty ids give an empty collection without a query.
        if (taskIds == null || taskIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // Any Collection is accepted, and it is copied into a list for the "in" filter.
        return QueryServiceHelper.query("bcm_flowtask", TASK_FIELDS, new QFilter[] {new QFilter("id", "in", new ArrayList<>(taskIds))});
    }

    public static DynamicObject getFlowStep(long stepId) {
        return BusinessDataServiceHelper.loadSingle(stepId, "bcm_flowstep");
    }

    /**
     * The first step (lowest sort) of the given type in the model's flow; null when the flow has
     * none.
     */
    public static DynamicObject getFlowStepByType(long modelId, String stepType) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("steptype", "=", stepType);
        // The steps are sorted by sort, so the first element is the lowest sort of that type.
        DynamicObject[] steps = BusinessDataServiceHelper.load("bcm_flowstep", "id,number,name,sort,steptype,model", filter.toArray(), "sort");
        return steps.length == 0 ? null : steps[0];
    }
}
