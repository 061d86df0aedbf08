package kd.fi.bcm.business.dimension.util;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 组织版本化: which organisations are in the merge structure at a period, from their business
 * change records (bizchangerds: change type, effective and expiry date). An organisation is in the
 * structure at the end of the period unless the change in force then is a disposal, or all its
 * changes take effect later and the first of them is no disposal.
 */
public class EntityVersioningUtil {

    private static final String PERIOD_FIELDS = "id,number,model,effmonth,effday,expmonth,expday";

    private EntityVersioningUtil() {
    }

    /** The model (id, number, begin date). */
    public static DynamicObject getModelFilter(long modelId) {
        return QueryServiceHelper.queryOne("bcm_model", "id,number,begindate", new QFilter[] {new QFilter("id", QCP.equals, modelId)});
    }

    /** The date the model starts from; null when not set. */
    public static Date getModelBeginDate(long modelId) {
        DynamicObject model = getModelFilter(modelId);
        return model == null ? null : model.getDate("begindate");
    }

    /** The period with its start and end month and day. */
    public static DynamicObject getPeriodFilter(long periodId) {
        return QueryServiceHelper.queryOne("bcm_periodmembertree", PERIOD_FIELDS, new QFilter[] {new QFilter("id", QCP.equals, periodId)});
    }

    public static DynamicObject[] getSPeriods(Collection<Long> periodIds) {
        return QueryServiceHelper.query("bcm_periodmembertree", PERIOD_FIELDS, new QFilter[] {new QFilter("id", QCP.in, periodIds)})
                .toArray(new DynamicObject[0]);
    }

    /**
     * The first (or last) day of the period in the year; not before the model's begin date. Null
     * when the period or the year is missing.
     */
    public static Date getFilterDay(boolean isFirst, DynamicObject modelDo, String yearNum, DynamicObject periodDo) {
        // Null also when the period dates cannot be worked out, because the runtime exception is
        // caught.
        if (periodDo == null || yearNum == null) {
            return null;
        }
        Date day;
        try {
            day = isFirst ? PeriodUtils.getPeiodStartEndAndYearStartDate(yearNum, periodDo.getLong("id")).getMiddle()
                    : PeriodUtils.getPeiodStartEndAndYearStartDate(yearNum, periodDo.getLong("id")).getRight();
        } catch (RuntimeException e) {
            return null;
        }
        Date begin = modelDo == null ? null : modelDo.getDate("begindate");
        // Only the first day is raised to the model's begin date. The last day is returned as
        // computed.
        if (isFirst && begin != null && day.before(begin)) {
            return begin;
        }
        return day;
    }

    private static Date periodEnd(FilterOrgStructParam param) {
        // A special last date set on the parameter replaces the period's last date.
        if (param.specialLastDate() != null) {
            return param.specialLastDate();
        }
        return PeriodUtils.getPeriodLastDate(param.getYearNum(), param.getPeriodId());
    }

    /** The business change of each organisation in force at the date (null for none). */
    private static Map<Long, DynamicObject> changesInForce(Collection<Long> orgIds, Date date, Map<Long, Boolean> laterOnly) {
        Map<Long, DynamicObject> inForce = new HashMap<>();
        // No query for an empty id collection. laterOnly then stays empty as well.
        if (orgIds.isEmpty()) {
            return inForce;
        }
        for (DynamicObject org : BusinessDataServiceHelper.load("bcm_entitymembertree", "id,bizchangerds",
                new QFilter[] {new QFilter("id", QCP.in, orgIds)})) {
            long id = org.getLong("id");
            boolean allLater = true;
            DynamicObject first = null;
            for (DynamicObject rd : org.getDynamicObjectCollection("bizchangerds")) {
                Date eff = rd.getDate("bizeffdate");
                Date exp = rd.getDate("bizexpdate");
                // Records without a change type or effective date count neither as first nor as in
                // force.
                if (rd.getString("changetype") == null || eff == null) {
                    continue;
                }
                // The first record is the earliest effective one; on equal dates the earlier
                // record in the entry is kept.
                if (first == null || eff.before(first.getDate("bizeffdate"))) {
                    first = rd;
                }
                // A record starting after the date is not in force, but it has already been
                // considered as the first one.
                if (eff.after(date)) {
                    continue;
                }
                allLater = false;
                // A record expiring before the date is skipped. One expiring on the date is still
                // in force.
                if (exp != null && exp.before(date)) {
                    continue;
                }
                DynamicObject cur = inForce.get(id);
                // Of several records in force, the latest effective one wins; on equal dates the
                // earlier record is kept.
                if (cur == null || eff.after(cur.getDate("bizeffdate"))) {
                    inForce.put(id, rd);
                }
            }
            // an organisation whose first change (a disposal) is still to come was in the structure
            laterOnly.put(id, first != null && allLater && !isDisposal(first.getString("changetype")));
        }
        return inForce;
    }

    private static boolean isDisposal(String changeType) {
        // Only these three types are disposals. Null and any other type are not.
        return OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(changeType)
                || OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(changeType)
                || OrgBizChangeTypeEnum.sameControlParentDisposal.getValue().equals(changeType);
    }

    /**
     * The organisations among the given ones that are in the merge structure at the period, with
     * their numbers. With the sorted dictionary open, the change type in force of each is put in
     * it (number, id, change type).
     */
    public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, Collection<Long> orgIds) {
        Map<Long, String> effective = new LinkedHashMap<>();
        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        Map<Long, Boolean> laterOnly = new HashMap<>();
        // The changes are judged at the end of the period, or at the special last date when one is
        // set.
        Map<Long, DynamicObject> inForce = changesInForce(orgIds, periodEnd(param), laterOnly);
        for (Long id : orgIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, id);
            // Organisations unknown to the member cache are dropped. So are those whose changes
            // all start later with no disposal first. An organisation with no laterOnly entry is
            // kept.
            if (node == IDNumberTreeNode.NotFoundTreeNode || Boolean.TRUE.equals(laterOnly.get(id))) {
                continue;
            }
            DynamicObject change = inForce.get(id);
            String type = change == null ? null : change.getString("changetype");
            // An organisation with no change in force has a null type and is kept.
            if (isDisposal(type)) {
                continue;
            }
            // The result keeps the order of the given ids.
            effective.put(id, node.getNumber());
            if (param.isOpenSortedDictionary() && type != null) {
                // The change type must be numeric text for Integer.valueOf. Otherwise
                // NumberFormatException stops the whole filtering.
                param.getSortedDictionary().put(node.getNumber(), id, Integer.valueOf(type));
            }
        }
        return effective;
    }

    /**
     * Drops the organisation rows (with id) not in the merge structure at the period.
     */
    public static void filterOrgsByMergeStruct(FilterOrgStructParam param, Collection<DynamicObject> orgs) {
        List<Long> ids = new ArrayList<>(orgs.size());
        orgs.forEach(o -> ids.add(o.getLong("id")));
        Set<Long> effective = filterEffectiveOrgByMergeStruct(param, ids).keySet();
        // Rows are removed from the collection passed in, so it must support removeIf.
        orgs.removeIf(o -> !effective.contains(o.getLong("id")));
    }

    /**
     * Drops, in place, the organisation rows not in the merge structure at the scenario, year and
     * period (the scripts' effective members).
     */
    public static void filterVersionOrgTree(List<DynamicObject> orgs, long modelId, long yearId, long periodId, long sceneId) {
        filterOrgsByMergeStruct(new FilterOrgStructParam(modelId, sceneId, yearId, periodId), orgs);
    }

    /**
     * Drops the children that are no members of the model any more, and with excludeDisabled also
     * those not in use yet (status A); the reason of each is put in the table (number, id).
     */
    public static void dealNonEffectiveChildren(long modelId, Collection<Long> children, Set<Long> effectiveOrgIds,
            Table<String, Long, String> reasons, boolean excludeDisabled) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<Long, String> status = new HashMap<>();
        // Statuses are queried only when disabled children are to be excluded.
        if (excludeDisabled && !children.isEmpty()) {
            QueryServiceHelper.query("bcm_entitymembertree", "id,status", new QFilter[] {new QFilter("id", QCP.in, children)})
                    .forEach(r -> status.put(r.getLong("id"), r.getString("status")));
        }
        // Only ids that are also in children are looked at. Others stay in effectiveOrgIds
        // untouched, and removal goes through the iterator of that set.
        Iterator<Long> it = effectiveOrgIds.iterator();
        while (it.hasNext()) {
            Long id = it.next();
            if (!children.contains(id)) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, id);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                // Without a node there is no number, so the id as text is used as the row key.
                reasons.put(String.valueOf(id), id, "notexist");
                it.remove();
            } else if (excludeDisabled && "A".equals(status.get(id))) {
                reasons.put(node.getNumber(), id, "disabled");
                it.remove();
            }
        }
    }

    /**
     * The organisations by number (an organisation may stand in several places of the tree), in
     * tree order; the places of one number ordered by the change type in force (from the
     * dictionary), those without one first.
     */
    public static Map<String, List<Long>> sortOrgByChangeType(String modelNum, String parentNum, Collection<Long> orgIds,
            Table<String, Long, Integer> sortedDictionary) {
        List<IDNumberTreeNode> nodes = new ArrayList<>();
        for (Long id : orgIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, id);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                nodes.add(node);
            }
        }
        // Nodes go in tree-sequence order. List.sort is stable, so equal sequences keep the order
        // of the given ids.
        nodes.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
        Map<String, List<Long>> result = new LinkedHashMap<>();
        for (IDNumberTreeNode node : nodes) {
            result.computeIfAbsent(node.getNumber(), k -> new ArrayList<>()).add(node.getId());
        }
        // Within one number, places without a change type sort as 0. The stable sort keeps tree
        // order among equal types.
        result.forEach((number, ids) -> ids.sort(Comparator.comparingInt(id -> {
            Integer type = sortedDictionary == null ? null : sortedDictionary.get(number, id);
            return type == null ? 0 : type;
        })));
        return result;
    }
}
