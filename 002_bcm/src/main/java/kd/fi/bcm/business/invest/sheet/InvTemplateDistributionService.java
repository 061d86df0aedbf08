package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;

/**
 * 权益底稿模板分配: elimination papers are kept on merge nodes that are no independent legal entity
 * (non-independent parents: members with subordinates whose isindependentorg is off); these
 * give the members a paper permission item reaches.
 */
public class InvTemplateDistributionService {

    private static final String FIELDS = "id,number,longnumber,isleaf,isindependentorg";

    private InvTemplateDistributionService() {
    }

    /**
     * Whether the member is a non-independent parent.
     */
    public static boolean isSelfNonIndependentParent(String entityNum, Long memberId) {
        // A member that is not found is not a non-independent parent.
        DynamicObject member = QueryServiceHelper.queryOne(entityNum, FIELDS, new QFilter("id", "=", memberId).toArray());
        return member != null && isNonIndependentParent(member);
    }

    /**
     * The member in all its places in the tree (every member of its number) that are
     * non-independent parents.
     */
    public static List<SimpleItem> getSelfNonIndependentParentByCustom(String entityNum, Long memberId, Object modelId) {
        // The id is used only to find the number. The query below then takes every member of that
        // number in the model, one for each place in the tree.
        DynamicObject member = QueryServiceHelper.queryOne(entityNum, "number", new QFilter("id", "=", memberId).toArray());
        if (member == null) {
            return new ArrayList<>(0);
        }
        QFilter filter = new QFilter("model", "=", toLong(modelId)).and("number", "=", member.getString("number"));
        return toItems(QueryServiceHelper.query(entityNum, FIELDS, filter.toArray()).stream().filter(InvTemplateDistributionService::isNonIndependentParent)
                .collect(Collectors.toList()));
    }

    /**
     * The non-independent parents under the member (and the member itself when includeSelf).
     */
    public static List<SimpleItem> getAllChildNonIndependentParent(String entityNum, Long memberId, Object modelId, boolean includeSelf) {
        DynamicObject member = QueryServiceHelper.queryOne(entityNum, FIELDS, new QFilter("id", "=", memberId).toArray());
        if (member == null) {
            return new ArrayList<>(0);
        }
        return getAllChildNonIndependentParentByCustom(entityNum, memberId, member.getString("longnumber"), modelId, includeSelf);
    }

    /**
     * The non-independent parents whose long number lies under the given one (and the member with
     * that long number itself when includeSelf), in all places of the tree.
     */
    public static List<SimpleItem> getAllChildNonIndependentParentByCustom(String entityNum, Long memberId, String longNumber, Object modelId,
            boolean includeSelf) {
        // No long number means no members.
        if (longNumber == null) {
            return new ArrayList<>(0);
        }
        // The "!" keeps the match to descendants: "A!B" matches "A!B!C" but not "A!BC".
        QFilter filter = new QFilter("model", "=", toLong(modelId)).and("longnumber", "like", longNumber + "!%");
        if (includeSelf) {
            // includeSelf adds the exact long number to the descendants.
            filter = new QFilter("model", "=", toLong(modelId))
                    .and(new QFilter("longnumber", "like", longNumber + "!%").or("longnumber", "=", longNumber));
        }
        return toItems(QueryServiceHelper.query(entityNum, FIELDS, filter.toArray()).stream().filter(InvTemplateDistributionService::isNonIndependentParent)
                .collect(Collectors.toList()));
    }

    private static boolean isNonIndependentParent(DynamicObject member) {
        // Leaves never count, whatever their isindependentorg.
        return !member.getBoolean("isleaf") && !member.getBoolean("isindependentorg");
    }

    private static List<SimpleItem> toItems(List<DynamicObject> members) {
        // Keyed by id, so a repeated member yields one item at its first position.
        Map<Long, String> byId = new java.util.LinkedHashMap<>(members.size());
        members.forEach(m -> byId.put(m.getLong("id"), m.getString("number")));
        List<SimpleItem> items = new ArrayList<>(byId.size());
        byId.forEach((id, number) -> items.add(SimpleItem.newOne(id, number)));
        return items;
    }

    /**
     * Any model id whose text is a long works, such as 123L or "123". Other text throws
     * NumberFormatException.
     */
    private static long toLong(Object modelId) {
        return Long.parseLong(String.valueOf(modelId));
    }
}
