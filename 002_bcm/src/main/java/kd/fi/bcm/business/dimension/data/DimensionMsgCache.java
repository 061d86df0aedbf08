package kd.fi.bcm.business.dimension.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The dimensions of a model (id, number, short number, member entity), by number.
 */
public class DimensionMsgCache {

    private final Map<String, DynamicObject> dims;

    public DimensionMsgCache(Long modelId) {
        // Read once here. Dimensions added to the model later are not seen by this object.
        this.dims = MemberReader.getDimDyoByModelId(modelId);
    }

    /** The id of the dimension; null when the model has no such dimension. */
    public Long getDimId(String dimNumber) {
        DynamicObject dim = dims.get(dimNumber);
        // Null for an unknown dimension number.
        return dim == null ? null : dim.getLong("id");
    }
}
