/*
 * Decides whether change cases about to be enabled clash with cases already enabled. enableCheck
 * pairs every case to check with every enabled case other than itself, and reports a pair when
 * both overlapScenario and overlapScope hold. Scenarios come from the cache passed in. Member
 * ranges are expanded through MembRangeItem and kept in scopeMembers, so a repeated range is
 * expanded only once per instance.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Checks that change cases about to be enabled do not overlap enabled cases of the same change type
 * and charge-against flag: two cases overlap when they apply to a common scenario and, in every
 * dimension both limit, their member ranges share a member.
 */
public class InvChangeCaseEntryService {

    /**
     * Maps a case id to its scenarios as pairs; only the first element of each pair, compared with
     * equals, decides an overlap.
     */
    private final Map<Long, Set<Pair<Long, String>>> caseScenarioCache;
    /** members of a dimension scope, by dimension id, member id and range */
    private final Map<String, Set<Long>> scopeMembers = new HashMap<>(16);

    public InvChangeCaseEntryService(Map<Long, Set<Pair<Long, String>>> caseScenarioCache) {
        this.caseScenarioCache = caseScenarioCache;
    }

    /**
     * One message for each case to enable that overlaps an enabled case.
     */
    public StringJoiner enableCheck(Collection<Long> checkCaseIds, Collection<Long> ableCaseIds, Map<Long, Map<Long, List<DimScope>>> case2Scope,
            Map<Long, DynamicObject> dimId2Dy) {
        // Messages are joined with CRLF, and an empty joiner means no case clashes. A case that
        // clashes with several enabled cases gets one message per clash.
        StringJoiner msg = new StringJoiner("\r\n");
        for (Long checkId : checkCaseIds) {
            for (Long ableId : ableCaseIds) {
                if (checkId.equals(ableId)) {
                    continue;
                }
                // A case missing from case2Scope is treated as having no scopes, and overlapScope
                // counts that as overlapping everything.
                if (overlapScenario(checkId, ableId) && overlapScope(case2Scope.getOrDefault(checkId, Collections.emptyMap()),
                        case2Scope.getOrDefault(ableId, Collections.emptyMap()), dimId2Dy)) {
                    msg.add(String.format(ResManager.loadKDString("方案%1$s与已启用的方案%2$s适用范围重叠，不能启用。", "InvChangeCaseEntryService_0",
                            "fi-bcm-business", new Object[0]), checkId, ableId));
                }
            }
        }
        return msg;
    }

    private boolean overlapScenario(Long a, Long b) {
        Set<Pair<Long, String>> sa = caseScenarioCache.getOrDefault(a, Collections.emptySet());
        Set<Pair<Long, String>> sb = caseScenarioCache.getOrDefault(b, Collections.emptySet());
        for (Pair<Long, String> p : sa) {
            for (Pair<Long, String> q : sb) {
                if (p.p1.equals(q.p1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean overlapScope(Map<Long, List<DimScope>> a, Map<Long, List<DimScope>> b, Map<Long, DynamicObject> dimId2Dy) {
        for (Map.Entry<Long, List<DimScope>> e : a.entrySet()) {
            List<DimScope> other = b.get(e.getKey());
            // A dimension that only the first case limits puts no constraint on the pair, and
            // dimensions that only the second case limits are never looked at.
            if (other == null) {
                continue;
            }
            Set<Long> membersA = members(e.getKey(), e.getValue(), dimId2Dy.get(e.getKey()));
            Set<Long> membersB = members(e.getKey(), other, dimId2Dy.get(e.getKey()));
            // One dimension with no shared member is enough to keep the cases apart. For example,
            // ranges {1,2} and {3} in one dimension mean no overlap, whatever the other dimensions
            // hold.
            if (Collections.disjoint(membersA, membersB)) {
                return false;
            }
        }
        // Reached when every common dimension shares a member, or when the two cases have no
        // common dimension at all.
        return true;
    }

    private Set<Long> members(Long dimId, List<DimScope> scopes, DynamicObject dim) {
        Set<Long> result = new HashSet<>(16);
        // An unknown dimension gives an empty set, and two empty sets count as disjoint, so such a
        // dimension keeps the cases apart.
        if (dim == null) {
            return result;
        }
        String entityNum = dim.getString("membermodel");
        long modelId = dim.getLong("model.id");
        for (DimScope scope : scopes) {
            // The cache key joins dimension id, member id and range, for example "5|100|2"; the
            // same range under another dimension is expanded separately.
            result.addAll(scopeMembers.computeIfAbsent(dimId + "|" + scope.getMemId() + "|" + scope.getScope(), k -> {
                Set<Long> ids = new HashSet<>(16);
                String number = MemberReader.findMemberById(modelId, entityNum, scope.getMemId()).getNumber();
                new MembRangeItem(entityNum, scope.getMemId(), number, scope.getScope(), false, modelId).matchItems(item -> ids.add(item.id));
                return ids;
            }));
        }
        return result;
    }
}
