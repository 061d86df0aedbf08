package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Base of the program's upgrade services: the host runs upgradeBefore and upgrade of
 * a service once when the application is upgraded; each step answers with a result map whose
 * "success" entry tells that it went through.
 */
public abstract class BcmUpgradeService {

    /**
     * The logger is named after the concrete service class, not this base class.
     */
    protected final Log log = LogFactory.getLog(getClass());

    /** Runs before the upgrade; by default there is nothing to prepare. */
    public Map<String, Object> upgradeBefore() {
        return success();
    }

    /** The upgrade itself; a service that only prepares or finishes leaves it at a success. */
    public Map<String, Object> upgrade() {
        return success();
    }

    /** The result of a step that went through. */
    protected Map<String, Object> success() {
        // A new map is built on every call, so a step can add its own entries without touching
        // others.
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("log", getClass().getSimpleName() + " upgraded");
        return result;
    }

    /** The consolidation and report models (id and number), in id order. */
    protected List<Pair<Long, String>> getCmAndRptModel() {
        // Only consolidation and report models are upgraded. Models of other application types are
        // left out.
        QFilter filter = new QFilter("reporttype", QCP.in,
                new String[] {ApplicationTypeEnum.CM.getOIndex(), ApplicationTypeEnum.RPT.getOIndex()});
        List<Pair<Long, String>> models = new ArrayList<>();
        // Ordered by id, so models are always processed in the same order.
        for (DynamicObject model : QueryServiceHelper.query("bcm_model", "id,number", filter.toArray(), "id")) {
            models.add(Pair.onePair(model.getLong("id"), model.getString("number")));
        }
        return models;
    }
}
