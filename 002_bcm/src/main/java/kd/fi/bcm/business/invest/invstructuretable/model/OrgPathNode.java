/*
 * Collects, per "cslscheme.id" value, the set of nodes on each merged organisation's path up the
 * entity tree, stopping before the root node numbered "Entity" or a not-found node, and also keeps
 * all their ids in one set. Two instances are compared by getCommonPathList, which intersects
 * their node sets scheme by scheme and orders the shared nodes deepest first. getCommonPathNode
 * reduces that result to member numbers. The static initParentOrgsStatic walks the same path into
 * a set the caller owns without touching any instance.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.CollectionUtil;

public class OrgPathNode {
    public static final OrgPathNode emptyOrgPathNode = new OrgPathNode();
    /**
     * Orders by level descending, so the deepest shared ancestor comes first.
     */
    private static final Comparator<IDNumberTreeNode> comparator = Comparator.comparingInt(IDNumberTreeNode::getLevel).reversed();
    private final Map<Long, Set<IDNumberTreeNode>> allPathMap = new HashMap<>(3);
    private final Set<Long> allIdPath = new HashSet<>(16);

    public OrgPathNode mergeOrgNode(IDNumberTreeNode orgNode) {
        // The scheme key is created before the walk, so even a node the walk skips leaves an empty
        // set behind and isEmpty becomes false.
        initParentOrgs(orgNode, allPathMap.computeIfAbsent(orgNode.getProperty("cslscheme.id"), csl -> new HashSet<>(2)));
        return this;
    }

    public OrgPathNode mergeAllOrgNode(Collection<IDNumberTreeNode> orgNodeList) {
        orgNodeList.forEach(orgNode -> initParentOrgs(orgNode, allPathMap.computeIfAbsent(orgNode.getProperty("cslscheme.id"), csl -> new HashSet<>(2))));
        return this;
    }

    /**
     * Recursion climbs parent links: for a node C under B under A under Entity, the set gains C, B
     * and A; nodes reached again from another merged organisation collapse in the set.
     */
    private void initParentOrgs(IDNumberTreeNode orgNode, Set<IDNumberTreeNode> orgNodes) {
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode || "Entity".equals(orgNode.getNumber())) {
            return;
        }
        orgNodes.add(orgNode);
        allIdPath.add(orgNode.getId());
        if (orgNode.getParent() != null && IDNumberTreeNode.NotFoundTreeNode != orgNode.getParent()) {
            initParentOrgs(orgNode.getParent(), orgNodes);
        }
    }

    /**
     * 静态方法：构造当前组织树父级结构
     * @param orgNode 起始投资组织
     * @param orgNodes 调用者自行初始化，如果传递空值内部调用此方法时容易发生空指针。
     * @return 当前投资组织及其父级路径，不包含根节点Entity。
     */
    public static Set<IDNumberTreeNode> initParentOrgsStatic(IDNumberTreeNode orgNode, Set<IDNumberTreeNode> orgNodes) {
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode || "Entity".equals(orgNode.getNumber())) {
            return orgNodes;
        }
        orgNodes.add(orgNode);
        if (orgNode.getParent() != null && IDNumberTreeNode.NotFoundTreeNode != orgNode.getParent()) {
            initParentOrgsStatic(orgNode.getParent(), orgNodes);
        }
        return orgNodes;
    }

    public Set<String> getCommonPathNode(OrgPathNode otherOrgPathNode) {
        if (isEmpty() || otherOrgPathNode.isEmpty()) {
            return Collections.EMPTY_SET;
        }
        Map<Long, List<IDNumberTreeNode>> commonPathList = getCommonPathList(otherOrgPathNode);
        Set<IDNumberTreeNode> result = new HashSet<>(2);
        // The findHighLevel picks of every scheme are pooled, so the result is one set of numbers
        // across all schemes.
        commonPathList.forEach((clsId, patchList) -> result.addAll(InvDynamicStockRatioHelper.findHighLevel(patchList)));
        return result.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
    }

    /**
     * 获取当前OrgPathNode 与 另一个OrgPathNode 在各同控制组下的共同路径节点
     * @param otherOrgPathNode 另一个OrgPathNode
     * @return key-同控制组Id value-共同路径的IDNumberTreeNode，按层级倒序
     */
    public Map<Long, List<IDNumberTreeNode>> getCommonPathList(OrgPathNode otherOrgPathNode) {
        if (isEmpty() || otherOrgPathNode.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        Map<Long, List<IDNumberTreeNode>> result = new HashMap<>(6);
        Set<IDNumberTreeNode> cslTempResult = new HashSet<>(16);
        for (Map.Entry<Long, Set<IDNumberTreeNode>> cell : allPathMap.entrySet()) {
            Long cslId = cell.getKey();
            Set<IDNumberTreeNode> v;
            // Only schemes present on both sides are compared; the temporary set is reused,
            // cleared after each non-empty scheme, and already empty when a scheme is skipped.
            if ((v = otherOrgPathNode.allPathMap.get(cslId)) != null) {
                cslTempResult.addAll(v);
                cslTempResult.retainAll(cell.getValue());
                if (CollectionUtil.isEmpty(cslTempResult)) {
                    continue;
                }
                // Example: this side {C(level 3), B(2), A(1)} and the other side {D(3), B(2),
                // A(1)} in one scheme give the list [B, A]; matching relies on the nodes'
                // equality.
                result.computeIfAbsent(cslId, a -> cslTempResult.stream().sorted(comparator).collect(Collectors.toList()));
                cslTempResult.clear();
            }
        }
        return result;
    }

    public boolean isEmpty() {
        return allPathMap.isEmpty();
    }

    public Set<Long> allIdPath() {
        return allIdPath;
    }
}
