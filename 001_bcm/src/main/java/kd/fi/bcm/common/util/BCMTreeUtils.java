/*
 * Builds tree-control nodes from flat id/name/parentid rows and opens whole subtrees.
 */
package kd.fi.bcm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 树控件节点
 */
public class BCMTreeUtils {

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String PARENTID = "parentid";

    private BCMTreeUtils() {
    }

    /**
     * 按节点列表（id、name、parentid）在 root 下建出 parentId 的下级，逐级向下
     */
    public static void setEntryNode(TreeNode root, List<Map<String, String>> treeList, String parentId) {
        for (Map<String, String> item : treeList) {
            String id = item.get(ID);
            // A row naming itself as its parent is skipped, as it would otherwise recurse on
            // itself; a null parentId matches nothing. Each level rescans the whole list, e.g.
            // rows 1 (parent 0) and 2 (parent 1) with parentId 0 add 1 under root, then 2 under 1.
            if (parentId != null && parentId.equals(item.get(PARENTID)) && !parentId.equals(id)) {
                TreeNode child = new TreeNode(parentId, id, item.get(NAME));
                root.addChild(child);
                setEntryNode(child, treeList, id);
            }
        }
    }

    /**
     * 展开节点及其全部下级
     */
    public static void spreadAllNode(TreeNode node) {
        node.setIsOpened(true);
        // Leaves may have no child list, hence the null check.
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                spreadAllNode(child);
            }
        }
    }
}
