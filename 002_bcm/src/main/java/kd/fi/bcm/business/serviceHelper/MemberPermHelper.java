package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 成员权限帮助类: who manages a model (bcm_modelmanager: the managers of a model have every
 * permission in it) and the permission of the current user on members.
 */
public class MemberPermHelper {

    private static final String MANAGER = "bcm_modelmanager";

    private MemberPermHelper() {
    }

    private static long currentUserId() {
        // The request's user id must be a numeric string, or this throws NumberFormatException.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * 用户是否有模型的全部权限 (is a manager of the model).
     */
    public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
        // One manager row for this model and user is enough, and no other permission is consulted.
        return QueryServiceHelper.exists(MANAGER, new QFilter[] {new QFilter("model", QCP.equals, LongUtil.toLong(modelId)),
                new QFilter("user", QCP.equals, userId)});
    }

    /**
     * 当前用户是否模型管理员
     */
    public static boolean isModelManager(long modelId) {
        return ifUserHasRootPermByModel(currentUserId(), String.valueOf(modelId));
    }

    /**
     * Same answer as isModelManager. No separate admin role is checked here.
     */
    public static boolean isModelAdmin(long modelId) {
        return isModelManager(modelId);
    }

    /**
     * The models the current user manages.
     */
    public static List<Long> getLimitedModelListByUser() {
        // A model listed in several manager rows appears once, at its first position.
        return QueryServiceHelper.query(MANAGER, "model", new QFilter[] {new QFilter("user", QCP.equals, currentUserId())})
                .stream().map(r -> r.getLong("model")).distinct().collect(Collectors.toList());
    }

    /**
     * The permission of the current user on each of the members of the dimension.
     */
    public static Map<Long, PermEnum> getPermByMemberIds(String entityName, long modelId, Collection<Long> memberIds, Long dimId) {
        PermissionServiceImpl service = PermissionServiceImpl.getInstance(modelId);
        Set<Long> write = service.matchWritePermMembers(dimId, entityName, memberIds);
        Set<Long> read = service.matchReadPermMembers(dimId, entityName, memberIds);
        Map<Long, PermEnum> result = new HashMap<>(memberIds.size());
        for (Long id : memberIds) {
            // Write outranks read. An id in neither set gets NOPERM, and every requested id gets
            // an entry, duplicates collapsing into one.
            result.put(id, write.contains(id) ? PermEnum.READWRITE : read.contains(id) ? PermEnum.READONLY : PermEnum.NOPERM);
        }
        return result;
    }

    /**
     * The permission of the current user on one member of the dimension.
     */
    public static PermEnum getPermByMemberId(String entityName, long modelId, Long memberId, Long dimId) {
        // The result map always holds the requested id, so get returns a value for it.
        return getPermByMemberIds(entityName, modelId, java.util.Collections.singletonList(memberId), dimId).get(memberId);
    }

    /**
     * The organisations excepted from CM021 (write permission of an organisation taken from its
     * parent).
     */
    public static Set<String> getExceptOrgs(long modelId) {
        // p2 of the configuration pair is the set of excepted organisations.
        return ConfigServiceHelper.getCfgWithExpOrg(modelId, "CM021").p2;
    }
}
