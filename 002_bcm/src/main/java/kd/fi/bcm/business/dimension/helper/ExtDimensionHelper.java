package kd.fi.bcm.business.dimension.helper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 拓展维度: the groups of extension members of a model and their members, both rows of the
 * extension dimension tree (bcm_structofextend): a group (number, group type) and the members under
 * it (number, data type, and the rate type - "exchange" - a currency member is converted with).
 */
public class ExtDimensionHelper {

    /**
     * The rate type is loaded with every member so that getExtMemberForNumberType needs no second
     * query.
     */
    private static final String MEMBER_FIELDS = "id,number,name,datatype,exchange";

    private ExtDimensionHelper() {
    }

    /** The group of the number (number, name, group type); null if the model has none. */
    public static DynamicObject getExtGroupByNumber(long modelId, String groupNumber) {
        // Matched by number within the model only. Group and member rows share the entity, so the
        // group type field tells them apart.
        return QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name,grouptype",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, groupNumber)});
    }

    /** The members of the group with the numbers, by number. */
    public static Map<String, DynamicObject> getExtMemberByNumbers(long modelId, String groupNumber, Collection<String> numbers) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        // Only rows whose parent has the group number are taken. If two rows share a number, the
        // later one overwrites the earlier in the map.
        QueryServiceHelper.query("bcm_structofextend", MEMBER_FIELDS,
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("parent.number", QCP.equals, groupNumber),
                        new QFilter("number", QCP.in, numbers)})
                .forEach(m -> map.put(m.getString("number"), m));
        return map;
    }

    /** Of the group's members with the numbers, those converted with a rate: number to rate type. */
    public static Map<String, String> getExtMemberForNumberType(long modelId, String groupNumber, Collection<String> numbers) {
        Map<String, String> map = new LinkedHashMap<>();
        getExtMemberByNumbers(modelId, groupNumber, numbers).forEach((number, m) -> {
            String rateType = m.getString("exchange");
            // A member with a null or empty rate type is left out, so the result may have fewer
            // keys than were asked for.
            if (rateType != null && !rateType.isEmpty()) {
                map.put(number, rateType);
            }
        });
        return map;
    }
}
