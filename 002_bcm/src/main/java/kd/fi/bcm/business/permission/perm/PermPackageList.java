package kd.fi.bcm.business.permission.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The members of a dimension the user may see (read or write), each with the ids of its parents:
 * a parent is shown so that the way to a permitted member stays in the tree.
 */
public class PermPackageList extends HashMap<Long, List<Long>> {

    private static final long serialVersionUID = 1L;

    public void addMember(Long memberId, List<Long> parentIds) {
        // Copied, so later changes to the caller's list do not reach the package.
        put(memberId, new ArrayList<>(parentIds));
    }

    /**
     * Whether the member is permitted or lies above a permitted member.
     */
    public boolean canShow(Long memberId) {
        if (containsKey(memberId)) {
            return true;
        }
        // This scans every member's parents on each call, so the cost grows with the size of the
        // dimension.
        for (List<Long> parents : values()) {
            if (parents.contains(memberId)) {
                return true;
            }
        }
        return false;
    }
}
