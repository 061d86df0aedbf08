/*
 * Builds a directed graph of merge task nodes from the entity tree under one organization. Only
 * children that exist in the merge structure for the context's scenario, year and period are kept.
 * getOrgOrientGraph must run before the walk, because it fills the effective id set that the
 * recursion uses to filter children. A shared entity reuses one task node under every parent it
 * appears in. Nodes with no effective children are gathered as start points and returned with the
 * head node.
 */
package kd.fi.bcm.business.allinone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeControlTaskNode;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 合并树
 *
 */
public class MergeOrgOrientGraphBuilder {


    private final long orgId;

    private final ExecuteContext ctx;

    /**
     * Task nodes with no effective children, filled during the walk; it is a set, so a reused
     * shared node is stored only once.
     */
    private final Set<MergeControlTaskNode> startList = new HashSet<>(10);

    /**
     * Keyed by entity number and holding only shared nodes or nodes that have share nodes, so a
     * repeated visit returns the same task node and adds another reference to it.
     */
    private final Map<String, MergeControlTaskNode> canShareOrgMap = new HashMap<>(16);
    private Set<Long> effectOrgIds;

    public MergeOrgOrientGraphBuilder(ExecuteContext ctx, long orgId) {
        this.ctx = ctx;
        this.orgId = orgId;

    }

    private void orgVersionControl() {
        DynamicObjectCollection allOrgs = OrgServiceHelper.getAllOrgChildren(ctx.getModel().getId(), orgId, true);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getNumber(), ctx.getPeriod().getId());
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, allOrgs);
        // Only descendants are filtered against these ids; the root passed to recursion is never
        // checked against the set.
        effectOrgIds = allOrgs.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    public Pair<MergeControlTaskNode, Set<MergeControlTaskNode>> getOrgOrientGraph() {
        // 过滤版本
        orgVersionControl();
        IDNumberTreeNode lastOrgNode = MemberReader.findEntityMemberById(ctx.getModel().getNumber(), orgId);
        MergeControlTaskNode headNode = recursion(lastOrgNode, null);
        Set<MergeControlTaskNode> treeSet = new HashSet<>(startList);
        return Pair.onePair(headNode, treeSet);
    }

    private MergeControlTaskNode recursion(IDNumberTreeNode currNode, MergeControlTaskNode parent) {
        MergeControlTaskNode mergeOrgNode = canShareOrgMap.get(currNode.getNumber());
        if (mergeOrgNode == null) {
            mergeOrgNode = new MergeControlTaskNode(currNode.getNumber());
            if (currNode.isShare() || !currNode.getShareNodes().isEmpty()) {
                canShareOrgMap.put(currNode.getNumber(), mergeOrgNode);
            }
        }

        // The level is overwritten on every visit, so a shared node keeps the level of its last
        // visited occurrence.
        mergeOrgNode.setLevel((byte) currNode.getLevel());


        List<IDNumberTreeNode> children = currNode.getChildren();
        List<MergeControlTaskNode> childs = new ArrayList<>(children.size());
        for (IDNumberTreeNode child : children) {
            if (effectOrgIds.contains(child.getId())) {
                MergeControlTaskNode childMergeNode = recursion(child, mergeOrgNode);
                childs.add(childMergeNode);
            }
        }

        // A node with no effective children is a start point and records its reference with null
        // children; otherwise the reference lists its child task nodes, one reference for each
        // occurrence of the entity under a parent.
        if (childs.isEmpty()) {
            startList.add(mergeOrgNode);
            mergeOrgNode.addRef(currNode.getId(), parent, null);
        } else {
            mergeOrgNode.addRef(currNode.getId(), parent, childs.toArray(new MergeControlTaskNode[0]));
        }

        return mergeOrgNode;
    }
}
