package kd.fi.bcm.business.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * A tree of nodes given to a tree control of a page.
 */
public class TreeModel<T extends ITreeNode<?>> {

    private final T root;

    public TreeModel(T root) {
        this.root = root;
    }

    /** Puts the tree, as nodes of the control, into the tree control. */
    public void buildEntryTree(TreeView tree) {
        // The root goes in with a null parent id.
        tree.addNode(toTreeNode(root, null));
    }

    private static TreeNode toTreeNode(ITreeNode<?> node, String parentId) {
        // Each node's id becomes its key in the control and the parent id of its children. Ids
        // should therefore be unique in the tree.
        TreeNode treeNode = new TreeNode(parentId, node.getId(), node.getName());
        // The open state is copied node by node, so setOpen must run before the tree is built.
        treeNode.setIsOpened(node.isOpened());
        for (ITreeNode<?> child : node.getChildren()) {
            treeNode.addChild(toTreeNode(child, node.getId()));
        }
        return treeNode;
    }
}
