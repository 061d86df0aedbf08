package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 情景期间: the periods each scenario of a model has.
 */
public class ScenePeriodServiceHelper {

    private ScenePeriodServiceHelper() {
    }

    /** The ids of the periods of each of the scenarios (by number) of the model. */
    public static Map<String, List<Long>> getScenePeriodByModel(long modelId, Collection<String> sceneNumbers) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        QueryServiceHelper.query("bcm_scenemembertree", "number,sceneperiod.fbasedataid pid",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.in, sceneNumbers)})
                .forEach(r -> {
                    long pid = r.getLong("pid");
                    // A pid of 0 is skipped. A scenario with no periods, or a number not found,
                    // therefore has no key at all, rather than an empty list.
                    if (pid != 0L) {
                        map.computeIfAbsent(r.getString("number"), k -> new ArrayList<>()).add(pid);
                    }
                });
        return map;
    }
}
