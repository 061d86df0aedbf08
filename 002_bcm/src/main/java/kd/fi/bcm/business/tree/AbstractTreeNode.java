/*
 * Implements a tree node as a fixed id, a changeable name and data, a parent link and an ordered
 * child list, plus an opened flag that TreeModel copies onto page nodes. Parent and children are
 * set separately: addChild does not set the child's parent, and setParent does not add the node to
 * the parent's list.
 */
package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The common part of the tree nodes.
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private String name;
    private T data;
    private ITreeNode<T> parent;
    /**
     * getChildren returns this live list, so changes made through it act on the node. TreeBuilder
     * and TreeModel walk it in this order.
     */
    private final List<ITreeNode<T>> children = new ArrayList<>();
    private boolean opened;

    protected AbstractTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public void setData(T data) {
        this.data = data;
    }

    @Override
    public ITreeNode<T> getParent() {
        return parent;
    }

    @Override
    public void setParent(ITreeNode<T> parent) {
        this.parent = parent;
    }

    @Override
    public List<ITreeNode<T>> getChildren() {
        return children;
    }

    @Override
    public void addChild(ITreeNode<T> child) {
        children.add(child);
    }

    @Override
    public boolean removeChild(ITreeNode<T> child) {
        // Removes only the first match by the child's equals and reports whether one was found.
        return children.remove(child);
    }

    @Override
    public boolean removeAll() {
        // Reports whether there was anything to clear. Removed children keep their parent link.
        boolean had = !children.isEmpty();
        children.clear();
        return had;
    }

    @Override
    public boolean isLeaf() {
        return children.isEmpty();
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    @Override
    public void SetIsOpened(boolean opened) {
        this.opened = opened;
    }
}
