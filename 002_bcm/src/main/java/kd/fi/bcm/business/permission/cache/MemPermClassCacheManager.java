package kd.fi.bcm.business.permission.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The dimensions of a model that are under member permission (their dimension has the
 * member-permission switch on), read once per manager.
 */
public class MemPermClassCacheManager {

    private final Map<String, Boolean> permDims = new HashMap<>(16);

    public MemPermClassCacheManager(Long modelId) {
        Map<String, DynamicObject> dims = MemberReader.getDimDyoByModelId(modelId);
        dims.forEach((number, dim) -> permDims.put(number, dim.getBoolean("ismemberperm")));
    }

    public boolean isPermDimension(String dimNumber) {
        return Boolean.TRUE.equals(permDims.get(dimNumber));
    }
}
