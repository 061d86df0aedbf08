// Stand-in for the integration platform's service flow service (registered as IscFlowService): starts
// a flow of the store (isc_serviceflow, by number) and reports its instance's state. The flow's steps
// are the integration platform's own and run there, so an instance here is complete once started, its
// output the flow's number and the inputs it was started with; a flow the store lacks or has not
// enabled fails.
package kd.bos.service.isc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IscFlowServiceImpl {

    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, Map<String, Object>> instances = new ConcurrentHashMap<>();

    /** Starts the flow with no inputs; answers the instance's id. */
    public Long start(String number) {
        return start(number, Collections.emptyList());
    }

    /** Starts the flow with its inputs in order; answers the instance's id. */
    public Long start(String number, List<Object> inputs) {
        DynamicObject flow = QueryServiceHelper.queryOne("isc_serviceflow", "enable", new QFilter("number", QCP.equals, number).toArray());
        Map<String, Object> state = new LinkedHashMap<>();
        if (flow == null || !flow.getBoolean("enable")) {
            state.put("state", "Failed");
            state.put("output", "The service flow " + number + " does not exist or is not enabled");
        } else {
            Map<String, Object> output = new LinkedHashMap<>();
            output.put("number", number);
            output.put("inputs", inputs);
            state.put("state", "Complete");
            state.put("output", output);
        }
        long id = ids.incrementAndGet();
        instances.put(id, state);
        return id;
    }

    /** The instance's "state" (Complete or Failed) and "output"; no state for an instance never started. */
    public Map<String, Object> getState(Long id) {
        Map<String, Object> state = instances.get(id);
        return state == null ? new LinkedHashMap<>() : new LinkedHashMap<>(state);
    }
}
