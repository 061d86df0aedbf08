package kd.fi.bcm.business.tree;

import java.util.List;

/**
 * A node of a tree shown on a page: key (id), shown name, parent, children and whether it is
 * opened; the data it carries is of type T.
 */
public interface ITreeNode<T> {

    String getId();

    String getName();

    void setName(String name);

    T getData();

    void setData(T data);

    ITreeNode<T> getParent();

    void setParent(ITreeNode<T> parent);

    List<ITreeNode<T>> getChildren();

    void addChild(ITreeNode<T> child);

    /**
     * True when the child was among the children.
     */
    boolean removeChild(ITreeNode<T> child);

    /**
     * True when there were children before clearing.
     */
    boolean removeAll();

    boolean isLeaf();

    boolean isOpened();

    void SetIsOpened(boolean opened);
}
