package kd.fi.bcm.business.dimension.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * Fields of the members of a model's dimensions, read once per dimension (the selected fields,
 * with the dimension's filter) and found by a key field (id when not set).
 */
public class MemberMsgCache {

    private final long modelId;
    /**
     * A new key applies only to dimensions read after the change. Dimensions already read stay
     * keyed by the previous field.
     */
    private String customKey = "id";
    private final Map<String, String> selectFields = new HashMap<>();
    private final Map<String, QFilter> filters = new HashMap<>();
    private final Map<String, Map<String, DynamicObject>> members = new HashMap<>();

    public MemberMsgCache(long modelId) {
        this.modelId = modelId;
    }

    public void setCustomKey(String customKey) {
        this.customKey = customKey;
    }

    public void setSelectfiled(String dimNumber, String fields) {
        selectFields.put(dimNumber, fields);
        // The dimension's members are dropped so the next read uses the new fields.
        members.remove(dimNumber);
    }

    public void addCustomFilter(String dimNumber, QFilter filter) {
        QFilter f = filters.get(dimNumber);
        filters.put(dimNumber, f == null ? filter : f.and(filter));
        // Each added filter is joined with "and" to the earlier ones, and the cached members are
        // dropped.
        members.remove(dimNumber);
    }

    /** The field of the dimension's member with the key; null when there is no such member. */
    public Object getMsg(String dimNumber, String key, String field) {
        Map<String, DynamicObject> byKey = members.computeIfAbsent(dimNumber, d -> {
            Map<String, DynamicObject> map = new HashMap<>();
            String fields = selectFields.getOrDefault(d, "id,number,name");
            // The key field is added when missing, so every row can be indexed by it.
            if (!fields.contains(customKey)) {
                fields = fields + "," + customKey;
            }
            QFilter filter = new QFilter("model", QCP.equals, modelId);
            if (filters.get(d) != null) {
                filter.and(filters.get(d));
            }
            QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(d), fields, filter.toArray())
                    .forEach(r -> map.put(r.getString(customKey), r));
            return map;
        });
        DynamicObject member = byKey.get(key);
        return member == null ? null : member.get(field);
    }
}
