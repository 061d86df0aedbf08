/*
 * Decides the current user's permission level on the dimension members of one model and turns it
 * into id sets, number sets, query filters or a show-in-tree package. Each instance binds model
 * and user at creation and checks once whether the user is a model manager. It loads a dimension's
 * bcm_memberperm rows only when that dimension is first asked about and keeps them for the
 * instance's life. Set and filter queries go through match or matchByNum, which hand the rows to
 * the PermHandlerStrategy picked for the requested levels. Single-member checks and getDimPermSet
 * use levelOf instead, and managers short-circuit both paths.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.strategy.PermHandlerStrategy;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * 维度成员权限: the permission of the current user on the members of a model's dimensions.
 * bcm_memberperm holds the user's records (member, level); a record of member 0 gives the level of
 * the members without a record (read and write when there is none). Model managers have write
 * permission on every member.
 */
public class PermissionServiceImpl implements PermissionService {

    private static final String PERM_ENTITY = "bcm_memberperm";

    private final long modelId;
    private final long userId;
    private final boolean admin;
    /**
     * Dimension id to member id to stored level. load fills this and defaults together, so a key
     * present here means both maps are ready for that dimension.
     */
    private final Map<Long, Map<Long, Integer>> records = new HashMap<>();
    private final Map<Long, Integer> defaults = new HashMap<>();

    /**
     * The manager check runs only here, so later calls reuse the flag and a change in the user's
     * rights is not seen by this instance.
     */
    private PermissionServiceImpl(long modelId, long userId) {
        this.modelId = modelId;
        this.userId = userId;
        this.admin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
    }

    /**
     * Builds a new instance for the request's user on every call, so rows loaded by one instance
     * are not shared with another. The user id string must parse as a long.
     */
    public static PermissionServiceImpl getInstance(Long modelId) {
        return new PermissionServiceImpl(modelId, Long.parseLong(RequestContext.get().getUserId()));
    }

    /**
     * Queries the user's rows for a dimension at most once per instance.
     */
    private void load(Long dimId) {
        if (records.containsKey(dimId)) {
            return;
        }
        Map<Long, Integer> dimRecords = new HashMap<>();
        // Without a member-0 row the dimension default stays read and write.
        Integer dimDefault = PermEnum.READWRITE.getValue();
        for (DynamicObject row : QueryServiceHelper.query(PERM_ENTITY, "memberid,perm",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("user", QCP.equals, userId),
                        new QFilter("dimension", QCP.equals, dimId)})) {
            // A row with member id 0 sets the default instead of adding a member record. If
            // several such rows come back, the last one read wins, as it does for repeated member
            // ids below.
            if (row.getLong("memberid") == 0L) {
                dimDefault = row.getInt("perm");
            } else {
                dimRecords.put(row.getLong("memberid"), row.getInt("perm"));
            }
        }
        records.put(dimId, dimRecords);
        defaults.put(dimId, dimDefault);
    }

    private Map<Long, Integer> records(Long dimId) {
        load(dimId);
        return records.get(dimId);
    }

    private Integer defaultPerm(Long dimId) {
        load(dimId);
        return defaults.get(dimId);
    }

    /**
     * Null or empty input gives an empty set. A manager matches only when READWRITE is among the
     * requested levels, and then every given id matches; asking for a manager's NOPERM or READONLY
     * members gives nothing. Otherwise the strategy for the level list decides, given the
     * dimension's records and default.
     */
    private Set<Long> match(Long dimId, String entityName, Collection<Long> memberIds, PermEnum... levels) {
        if (memberIds == null || memberIds.isEmpty()) {
            return Collections.emptySet();
        }
        if (admin) {
            for (PermEnum level : levels) {
                if (level == PermEnum.READWRITE) {
                    return memberIds.stream().collect(Collectors.toSet());
                }
            }
            return Collections.emptySet();
        }
        List<PermEnum> list = new ArrayList<>();
        Collections.addAll(list, levels);
        return PermHandlerStrategy.getStrategy(list).getMatchMembers(modelId, dimId, entityName, records(dimId),
                memberIds, defaultPerm(dimId));
    }

    /**
     * Same rules as match, applied to member numbers and the strategy's number-based lookup.
     */
    private Set<String> matchByNum(Long dimId, String entityName, Collection<String> numbers, PermEnum... levels) {
        if (numbers == null || numbers.isEmpty()) {
            return Collections.emptySet();
        }
        if (admin) {
            for (PermEnum level : levels) {
                if (level == PermEnum.READWRITE) {
                    return numbers.stream().collect(Collectors.toSet());
                }
            }
            return Collections.emptySet();
        }
        List<PermEnum> list = new ArrayList<>();
        Collections.addAll(list, levels);
        return PermHandlerStrategy.getStrategy(list).getMatchMembersByNum(modelId, dimId, entityName, records(dimId),
                numbers, defaultPerm(dimId));
    }

    /** The effective level of a member of the dimension. */
    private int levelOf(Long dimId, Long memberId) {
        if (admin) {
            return PermEnum.READWRITE.getValue();
        }
        // A member's own record comes first.
        Integer perm = records(dimId).get(memberId);
        // Without one, a member whose tree node points to a base node with another id takes the
        // base member's record. For example, records {55: READONLY} make member 101, based on 55,
        // read only.
        if (perm == null) {
            String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityName, memberId);
            if (node != IDNumberTreeNode.NotFoundTreeNode && node.getBaseTreeNode() != null
                    && !node.getBaseTreeNode().getId().equals(memberId)) {
                perm = records(dimId).get(node.getBaseTreeNode().getId());
            }
        }
        // If there is still no record, the dimension default applies, which is READWRITE when no
        // member-0 row exists.
        return perm == null ? defaultPerm(dimId) : perm;
    }

    /**
     * True when every given id is among the matches. An empty collection gives true, since
     * containsAll of an empty collection holds.
     */
    private boolean all(Long dimId, String entityName, Collection<Long> memberIds, PermEnum... levels) {
        return match(dimId, entityName, memberIds, levels).containsAll(memberIds);
    }

    @Override
    public boolean isAllNoPerm(Long dimId, String entityName, Collection<Long> memberIds) {
        return all(dimId, entityName, memberIds, PermEnum.NOPERM);
    }

    @Override
    public boolean isAllReadPerm(Long dimId, String entityName, Collection<Long> memberIds) {
        return all(dimId, entityName, memberIds, PermEnum.READONLY);
    }

    @Override
    public boolean isAllWritePerm(Long dimId, String entityName, Collection<Long> memberIds) {
        return all(dimId, entityName, memberIds, PermEnum.READWRITE);
    }

    @Override
    public boolean isAllReadOrWritePerm(Long dimId, String entityName, Collection<Long> memberIds) {
        // A member counts if it has either of the two levels.
        return all(dimId, entityName, memberIds, PermEnum.READONLY, PermEnum.READWRITE);
    }

    @Override
    public boolean isAllNoOrReadPerm(Long dimId, String entityName, Collection<Long> memberIds) {
        return all(dimId, entityName, memberIds, PermEnum.NOPERM, PermEnum.READONLY);
    }

    @Override
    public Set<Long> matchNoPermMembers(Long dimId, String entityName, Collection<Long> memberIds) {
        return match(dimId, entityName, memberIds, PermEnum.NOPERM);
    }

    @Override
    public Set<Long> matchReadPermMembers(Long dimId, String entityName, Collection<Long> memberIds) {
        return match(dimId, entityName, memberIds, PermEnum.READONLY);
    }

    @Override
    public Set<Long> matchWritePermMembers(Long dimId, String entityName, Collection<Long> memberIds) {
        return match(dimId, entityName, memberIds, PermEnum.READWRITE);
    }

    @Override
    public Set<Long> matchReadOrWritePermMembers(Long dimId, String entityName, Collection<Long> memberIds) {
        return match(dimId, entityName, memberIds, PermEnum.READONLY, PermEnum.READWRITE);
    }

    @Override
    public Set<Long> matchNoOrReadPermMembers(Long dimId, String entityName, Collection<Long> memberIds) {
        return match(dimId, entityName, memberIds, PermEnum.NOPERM, PermEnum.READONLY);
    }

    /** All member ids of the dimension's member entity in the model. */
    private Set<Long> allMemberIds(String entityName) {
        return MemberReader.getAllNodeFromCache(entityName, modelId).keySet();
    }

    /**
     * For a manager, a request that includes READWRITE yields a null filter, which callers must
     * read as no restriction. Any other request yields an in-filter on an empty list, which
     * matches no rows.
     */
    private QFilter filterOf(Long dimId, String entityName, String memberFieldName, PermEnum... levels) {
        if (admin) {
            for (PermEnum level : levels) {
                if (level == PermEnum.READWRITE) {
                    return null;
                }
            }
            return new QFilter(memberFieldName, QCP.in, Collections.emptyList());
        }
        // Otherwise every member of the entity in the model is run through match, and the filter
        // lists the matched ids, so its size grows with the dimension.
        return new QFilter(memberFieldName, QCP.in, match(dimId, entityName, allMemberIds(entityName), levels));
    }

    @Override
    public QFilter getNoPermFilter(Long dimId, String entityName, String memberFieldName) {
        return filterOf(dimId, entityName, memberFieldName, PermEnum.NOPERM);
    }

    @Override
    public QFilter getReadPermFilter(Long dimId, String entityName, String memberFieldName) {
        return filterOf(dimId, entityName, memberFieldName, PermEnum.READONLY);
    }

    @Override
    public QFilter getWritePermFilter(Long dimId, String entityName, String memberFieldName) {
        return filterOf(dimId, entityName, memberFieldName, PermEnum.READWRITE);
    }

    @Override
    public QFilter getReadOrWritePermFilter(Long dimId, String entityName, String memberFieldName) {
        return filterOf(dimId, entityName, memberFieldName, PermEnum.READONLY, PermEnum.READWRITE);
    }

    /**
     * The members with read or write permission among the given ones and their parents.
     */
    @Override
    public QFilter getHasPermFilterIncludeIds(Long dimId, String entityName, Set<Long> memberIds) {
        // The read-or-write matches among the given ids seed the set; ancestors are added
        // afterwards.
        Set<Long> ids = new java.util.HashSet<>(match(dimId, entityName, memberIds, PermEnum.READONLY, PermEnum.READWRITE));
        // Loops over a copy because ids gains parents inside the loop. For example, matched member
        // 30 under 20 under 10 gives ids {30, 20, 10}, with ancestors added whatever their own
        // level. The filter is always on the field id.
        for (Long id : new ArrayList<>(ids)) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityName, id);
            for (IDNumberTreeNode p = node.getParent(); p != null && p != IDNumberTreeNode.NotFoundTreeNode; p = p.getParent()) {
                ids.add(p.getId());
            }
        }
        return new QFilter("id", QCP.in, ids);
    }

    @Override
    public QFilter getNoOrReadPermFilter(Long dimId, String entityName, String memberFieldName) {
        return filterOf(dimId, entityName, memberFieldName, PermEnum.NOPERM, PermEnum.READONLY);
    }

    @Override
    public Set<String> matchNoPermMembersByNum(Long dimId, String entityName, Collection<String> memberNumbers) {
        return matchByNum(dimId, entityName, memberNumbers, PermEnum.NOPERM);
    }

    @Override
    public Set<String> matchReadPermMembersByNum(Long dimId, String entityName, Collection<String> memberNumbers) {
        return matchByNum(dimId, entityName, memberNumbers, PermEnum.READONLY);
    }

    @Override
    public Set<String> matchWritePermMembersByNum(Long dimId, String entityName, Collection<String> memberNumbers) {
        return matchByNum(dimId, entityName, memberNumbers, PermEnum.READWRITE);
    }

    @Override
    public Set<String> matchReadOrWritePermMembersByNum(Long dimId, String entityName, Collection<String> memberNumbers) {
        return matchByNum(dimId, entityName, memberNumbers, PermEnum.READONLY, PermEnum.READWRITE);
    }

    @Override
    public Set<String> matchNoOrReadPermMembersByNum(Long dimId, String entityName, Collection<String> memberNumbers) {
        return matchByNum(dimId, entityName, memberNumbers, PermEnum.NOPERM, PermEnum.READONLY);
    }

    @Override
    public boolean existsNoPermMember(Long dimId) {
        // A manager never has a no-permission member. Otherwise the result is true if the default
        // or any stored record is NOPERM; base-node inheritance is not consulted here.
        if (admin) {
            return false;
        }
        return defaultPerm(dimId) == PermEnum.NOPERM.getValue()
                || records(dimId).values().stream().anyMatch(v -> v == PermEnum.NOPERM.getValue());
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }

    @Override
    public boolean hasWritePerm(Long dimId, Long memberId) {
        // These single-member checks compare the levelOf result: equality for one level,
        // inequality against the excluded level for the two-level forms.
        return levelOf(dimId, memberId) == PermEnum.READWRITE.getValue();
    }

    @Override
    public boolean hasReadPerm(Long dimId, Long memberId) {
        return levelOf(dimId, memberId) == PermEnum.READONLY.getValue();
    }

    @Override
    public boolean hasNoPerm(Long dimId, Long memberId) {
        return levelOf(dimId, memberId) == PermEnum.NOPERM.getValue();
    }

    @Override
    public boolean hasNoOrReadPerm(Long dimId, Long memberId) {
        return levelOf(dimId, memberId) != PermEnum.READWRITE.getValue();
    }

    @Override
    public boolean hasWriteOrReadPerm(Long dimId, Long memberId) {
        return levelOf(dimId, memberId) != PermEnum.NOPERM.getValue();
    }

    @Override
    public PermPackageList getDimPermSet(Long dimId) {
        // Visits every cached node of the dimension's member entity and drops those whose levelOf
        // is NOPERM. Each remaining id is stored with its ancestor ids, nearest parent first.
        PermPackageList list = new PermPackageList();
        String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
        for (IDNumberTreeNode node : MemberReader.getAllNodeFromCache(entityName, modelId).values()) {
            if (levelOf(dimId, node.getId()) == PermEnum.NOPERM.getValue()) {
                continue;
            }
            List<Long> parents = new ArrayList<>();
            // The walk stops at the root, where getParent gives null or the not-found node.
            for (IDNumberTreeNode p = node.getParent(); p != null && p != IDNumberTreeNode.NotFoundTreeNode; p = p.getParent()) {
                parents.add(p.getId());
            }
            list.addMember(node.getId(), parents);
        }
        return list;
    }

    @Override
    public boolean memberCanShow(Long dimId, Long memberId, Map<Long, List<Long>> dimPermSet) {
        // A manager sees every member, whatever the set holds.
        if (admin) {
            return true;
        }
        if (dimPermSet instanceof PermPackageList) {
            return ((PermPackageList) dimPermSet).canShow(memberId);
        }
        // Plain maps get the same test as PermPackageList.canShow: the id is a key, or it appears
        // in any parent list.
        return dimPermSet.containsKey(memberId) || dimPermSet.values().stream().anyMatch(l -> l.contains(memberId));
    }
}
