// Stand-in for the host platform's tree control of a form.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView {

    private TreeNode root;

    public TreeNode getRoot() {
        return root;
    }

    public void addNode(TreeNode node) {
        this.root = node;
    }
}
