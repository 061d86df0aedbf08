package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 维度查询: the dimensions of a model, the dimensions hidden in entries with their default member,
 * the users' default members (bcm_defaultvalue) and members by number.
 */
public class QueryDimensionServiceHelper {

    private QueryDimensionServiceHelper() {
    }

    /** The numbers of the model's dimensions in their order. */
    public static List<String> getDimensionNums(long modelId) {
        // A new list of the cached keys, in the cached map's key order.
        return new ArrayList<>(MemberReader.getDimDyoByModelId(modelId).keySet());
    }

    /** (number, short number, member entity) of each dimension of the model, by number. */
    public static Map<String, Tuple<String, String, String>> getDimensionsInfo(long modelId) {
        Map<String, Tuple<String, String, String>> info = new LinkedHashMap<>();
        // The short number and member entity come from the cached dimension objects, not from a
        // fresh query.
        MemberReader.getDimDyoByModelId(modelId).forEach((number, dim) -> info.put(number,
                new Tuple<>(number, dim.getString("shortnumber"), dim.getString("membermodel"))));
        return info;
    }

    /**
     * The dimensions hidden in entries, by id, with (true, the id of the member filled in for
     * them).
     */
    public static Map<Long, Pair<Boolean, String>> getDimensionHideDefaultItem(long modelId) {
        // Only hidden dimensions are queried, so the flag is always true. The default member id is
        // given as decimal text.
        Map<Long, Pair<Boolean, String>> map = new HashMap<>(16);
        QueryServiceHelper.query("bcm_dimension", "id,ishideinentry,hidedefaultmember",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("ishideinentry", QCP.equals, true)})
                .forEach(d -> map.put(d.getLong("id"), Pair.onePair(true, String.valueOf(d.getLong("hidedefaultmember")))));
        return map;
    }

    /**
     * The default members the user set for a menu of the model (of the permission class, when
     * given): rows with dimension (number), defaultnumber, defaultvalue and defaultvalueid.
     */
    public static DynamicObjectCollection getDefaultValue(long modelId, String menu, String permClassId, long userId) {
        QFilter filter = new QFilter("model", QCP.equals, modelId).and("usedinmenu", QCP.equals, menu)
                .and("creatorid", QCP.equals, userId);
        // A null permission class means no permission-class filter. A non-numeric one throws
        // NumberFormatException.
        if (permClassId != null) {
            filter.and("permclass", QCP.equals, Long.parseLong(permClassId));
        }
        // Ordered by modification date, so several rows for one dimension come in that order.
        return QueryServiceHelper.query("bcm_defaultvalue", "id,dimension,usedinmenu,defaultnumber,defaultvalue,defaultvalueid",
                filter.toArray(), "modifydate");
    }

    /** id, number, name and long number of the model's member of the entity; null if none. */
    public static DynamicObject getMemberMsgByNumber(long modelId, String number, String entity) {
        return QueryServiceHelper.queryOne(entity, "id,number,name,longnumber",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, number)});
    }
}
