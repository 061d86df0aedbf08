package kd.fi.bcm.business.permission.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The dimensions of a model that are under member permission (their dimension has the
 * member-permission switch on), read once per manager.
 */
public class MemPermClassCacheManager {

    private final Map<String, Boolean> permDims = new HashMap<>(16);

    public MemPermClassCacheManager(Long modelId) {
        // Read once, when the manager is built; later changes to the switch are not seen by this
        // instance.
        QueryServiceHelper.query("bcm_dimension", "number,ismemberperm", new QFilter("model", "=", modelId).toArray())
                .forEach(dim -> permDims.put(dim.getString("number"), dim.getBoolean("ismemberperm")));
    }

    public boolean isPermDimension(String dimNumber) {
        // An unknown dimension number, or a null flag, reads as not under permission.
        return Boolean.TRUE.equals(permDims.get(dimNumber));
    }
}
