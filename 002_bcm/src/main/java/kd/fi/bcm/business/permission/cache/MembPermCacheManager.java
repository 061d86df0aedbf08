/*
 * Answers, per dimension and member number, whether the current user has no, read-only or
 * read-and-write permission. Each answer is computed once through PermissionServiceImpl and then
 * reused from the map for the life of this manager.
 */
package kd.fi.bcm.business.permission.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * The current user's permission on members of a model, by dimension and member number, kept per
 * manager.
 */
public class MembPermCacheManager {

    private final Long modelId;
    /**
     * Keyed by dimension number and member number joined with a bar, e.g. "Entity|E01"; entries
     * are never removed.
     */
    private final Map<String, PermEnum> perms = new HashMap<>(64);

    public MembPermCacheManager(Long modelId) {
        this.modelId = modelId;
    }

    /** A member the model does not have is not restricted. */
    public PermEnum getPerm(String dimNumber, String memberNumber) {
        // The no-permission check runs before the read-only one, so a member matched by both
        // counts as NOPERM. Members not found are cached as READWRITE too.
        return perms.computeIfAbsent(dimNumber + "|" + memberNumber, k -> {
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelId, dimNumber, memberNumber);
            if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
                return PermEnum.READWRITE;
            }
            PermissionServiceImpl service = PermissionServiceImpl.getInstance(modelId);
            if (!service.matchNoPermMembers(member.getDimId(), member.getEntityName(), Collections.singleton(member.getId())).isEmpty()) {
                return PermEnum.NOPERM;
            }
            if (!service.matchReadPermMembers(member.getDimId(), member.getEntityName(), Collections.singleton(member.getId())).isEmpty()) {
                return PermEnum.READONLY;
            }
            return PermEnum.READWRITE;
        });
    }
}
