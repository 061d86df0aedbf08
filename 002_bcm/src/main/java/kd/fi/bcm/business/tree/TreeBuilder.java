package kd.fi.bcm.business.tree;

/**
 * 树构建工具
 */
public class TreeBuilder {

    private TreeBuilder() {
    }

    /** Opens the node and every node below it; returns the node. */
    public static <T> ITreeNode<T> setOpen(ITreeNode<T> node) {
        // Recursion follows the children. A node that is its own descendant would recurse until
        // the stack overflows.
        node.SetIsOpened(true);
        for (ITreeNode<T> child : node.getChildren()) {
            setOpen(child);
        }
        return node;
    }
}
