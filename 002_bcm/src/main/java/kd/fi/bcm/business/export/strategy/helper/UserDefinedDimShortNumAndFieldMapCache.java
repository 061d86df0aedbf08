package kd.fi.bcm.business.export.strategy.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The user-defined dimensions of a model, short number to the data field they are kept in
 * (bcm_dimension: shortnumber, fieldmapped), read once per model for an export; cleared when the
 * export is done.
 */
public class UserDefinedDimShortNumAndFieldMapCache {

    /**
     * Shared by every thread and export, and entries never expire, so clear() has to run after an
     * export or later reads see old dimensions.
     */
    private static final Map<Long, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private UserDefinedDimShortNumAndFieldMapCache() {
    }

    public static Map<String, String> get(long modelId) {
        // The query runs at most once per model while its entry lives; the LinkedHashMap keeps the
        // dseq order.
        return CACHE.computeIfAbsent(modelId, id -> {
            Map<String, String> map = new LinkedHashMap<>();
            // System dimensions are left out; only user-defined ones are mapped.
            QFilter filter = new QFilter("model", QCP.equals, id).and(new QFilter("issysdimension", QCP.equals, false));
            for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "shortnumber,fieldmapped,dseq", filter.toArray(), "dseq")) {
                // A short number read twice keeps the column of the later one in dseq order.
                map.put(dim.getString("shortnumber"), dim.getString("fieldmapped"));
            }
            return map;
        });
    }

    public static void clear() {
        CACHE.clear();
    }
}
