/*
 * Collects two string-key sets describing how detail orgs aggregate: a "parentNumber_org" form and
 * the node's own parent/son form. A null node stores the plain org in both sets, and merging
 * unions another path's sets into this one.
 */
package kd.fi.bcm.business.formula.calculate.adjust;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

class AggFactorPath {

    /**
     * Shared static instance; its sets are the same live objects for every user of it.
     */
    public static final AggFactorPath emptyOrgAggPath = new AggFactorPath();
    // parentNumber_org
    private final Set<String> virtualOrgPathSet = new HashSet<>(4);
    private final Set<String> realOrgPathOrg = new HashSet<>(4);

    void addOrgAggPath(IDNumberTreeNode detailNode, String detailOrg) {
        if (detailNode == null) {
            virtualOrgPathSet.add(detailOrg);
            realOrgPathOrg.add(detailOrg);
        } else {
            virtualOrgPathSet.add(detailNode.getParent().getNumber() + "_" + detailOrg);
            realOrgPathOrg.add(detailNode.getParent_SonNumber());
        }
    }

    /**
     * A null argument is ignored; duplicates collapse because both fields are sets.
     */
    void mergeOrgAggPath(AggFactorPath orgAggPath) {
        if (orgAggPath == null) {
            return;
        }
        virtualOrgPathSet.addAll(orgAggPath.getVirtualOrgPathSet());
        realOrgPathOrg.addAll(orgAggPath.getRealOrgPathOrg());
    }

    void clear() {
        virtualOrgPathSet.clear();
        realOrgPathOrg.clear();
    }

    public Set<String> getVirtualOrgPathSet() {
        return virtualOrgPathSet;
    }

    public Set<String> getRealOrgPathOrg() {
        return realOrgPathOrg;
    }
}
