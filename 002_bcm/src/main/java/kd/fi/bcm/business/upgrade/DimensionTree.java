/*
 * Builds and walks a generic tree in which each node holds a key, a payload, a parent link and an
 * ordered child list. createTreeFromDyn turns a flat array of dynamic objects into such a tree. It
 * first makes one node per row, then links each node under the node whose id matches its parent
 * id. The traversals (pre-order, post-order, numbered pre-order, breadth-first) and count all
 * recurse or loop through getChildren, so they rely on every child list being non-null. The cycle
 * checks walk the same links and report a node met twice on one path down from the starting node.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;

import org.apache.commons.collections.CollectionUtils;

/**
 * <h1>维度树结构</h1>
 */
public class DimensionTree<K, V> {

    private K key;
    private V data;

    private DimensionTree<K, V> parent;
    private List<DimensionTree<K, V>> children;

    public DimensionTree(K key, V data) {
        this.key = key;
        this.data = data;
        // Every node starts with an empty, non-null list, so traversals can loop over children
        // without null checks.
        this.children = new ArrayList<>(4);
    }

    /**
     * 从动态数据构建维度树
     *
     * @param objs
     * @return
     */
    public static DimensionTree<String, DynamicObject> createTreeFromDyn(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return null;
        }
        // The parent reference is read from "parent_id" when the row type declares "parent" as a
        // base-data property, and from "parent" otherwise. Only the first row's type is inspected,
        // so all rows are expected to share one type.
        boolean isBaseData = objs[0].getDataEntityType().getProperties().get("parent") instanceof BasedataProp;
        String parentIdField = isBaseData ? "parent_id" : "parent";

        DimensionTree<String, DynamicObject> result = null;
        // 1、构造所有的树节点
        Map<Long, DimensionTree<String, DynamicObject>> idTreeMap = new LinkedHashMap<>(16);
        // Nodes are keyed by the row's number but indexed by id. A repeated id replaces the
        // earlier node in the map, and the linked map keeps input order for the linking pass.
        for (DynamicObject obj : objs) {
            long id = obj.getLong("id");
            String number = obj.getString("number");
            DimensionTree<String, DynamicObject> member = new DimensionTree<>(number, obj);
            idTreeMap.put(id, member);
        }

        // 2、连接parent-children
        for (DimensionTree<String, DynamicObject> value : idTreeMap.values()) {
            DynamicObject obj = value.getData();
            long pid = obj.getLong(parentIdField);
            // A parent id of 0 marks a root. If several rows have it, the last one in input order
            // is returned and the others stay unattached.
            if (pid == 0) {
                result = value;
            } else {
                DimensionTree<String, DynamicObject> parent = idTreeMap.get(pid);
                // Rows whose parent id is not among the input rows are skipped, so they and their
                // subtrees are absent from the returned tree.
                if (parent == null) {
                    continue;
                }
                addChild(parent, value);
            }
        }
        return result;
    }

    /**
     * Appends child to the end of parent's list, creating the list when absent, and sets the back
     * link. A previous parent's list is not touched.
     */
    private static <K, V> void addChild(DimensionTree<K, V> parent, DimensionTree<K, V> child) {
        List<DimensionTree<K, V>> children = parent.getChildren();
        if (children == null) {
            children = new ArrayList<>(10);
            children.add(child);
            parent.setChildren(children);
        } else {
            children.add(child);
        }
        child.setParent(parent);
    }

    /**
     * Builds four nodes linked 1→2, 2→3, 2→4 and 4→1 by adding directly to child lists, without
     * setting parent links. This forms a loop back to the root of the kind the cycle checks
     * detect.
     */
    public static void main(String[] args) {
        DimensionTree<String, Integer> tree1 = new DimensionTree<>("1", 1);
        DimensionTree<String, Integer> tree2 = new DimensionTree<>("2", 2);
        DimensionTree<String, Integer> tree3 = new DimensionTree<>("3", 3);
        DimensionTree<String, Integer> tree4 = new DimensionTree<>("4", 4);

        tree1.getChildren().add(tree2);
        List<DimensionTree<String, Integer>> children = tree2.getChildren();
        children.add(tree3);
        children.add(tree4);
        tree4.getChildren().add(tree1);
    }


    /**
     * 树结构中是否存在环
     *
     * @param buildCircleNodeFunc
     * @return
     */
    public boolean checkCircle(Function<DimensionTree, DimensionCircleNode> buildCircleNodeFunc) {
        // visited holds only the nodes on the current path from this node, so a node reached
        // through two separate branches is not reported.
        Set<DimensionCircleNode> visited = new LinkedHashSet<>(10);
        return _checkCircle(visited, buildCircleNodeFunc).isPresent();
    }

    /**
     * 树结构中是否存在环，如果存在返回环的路径节点，否则返回空列表
     *
     * @param buildCircleNodeFunc
     * @return
     */
    public List<DimensionCircleNode> checkCircleWithPath(Function<DimensionTree, DimensionCircleNode> buildCircleNodeFunc) {
        Set<DimensionCircleNode> visited = new LinkedHashSet<>(10);
        Optional<DimensionCircleNode> keyNode = _checkCircle(visited, buildCircleNodeFunc);
        if (keyNode.isPresent()) {
            // Once a repeat is found, _checkCircle returns without removing entries, so visited
            // still holds the path from this node down to the repeat in insertion order. Appending
            // the repeated node closes it: links 1→2→4→1 give [1, 2, 4, 1]. The path starts at
            // this node, not where the loop begins, so 1→2→3→2 gives [1, 2, 3, 2].
            List<DimensionCircleNode> circlePath = new ArrayList<>(visited);
            circlePath.add(keyNode.get());
            return circlePath;
        }
        return Collections.emptyList();
    }

    /**
     * Nodes are compared through whatever buildCircleNodeFunc returns, so its equals and hashCode
     * decide what counts as the same node. The first repeat found depth-first is returned.
     */
    private Optional<DimensionCircleNode> _checkCircle(Set<DimensionCircleNode> visited, Function<DimensionTree, DimensionCircleNode> buildCircleNodeFunc) {
        DimensionCircleNode curNode = buildCircleNodeFunc.apply(this);
        if (visited.contains(curNode)) {
            return Optional.of(curNode);
        }
        visited.add(curNode);
        for (DimensionTree<K, V> child : getChildren()) {
            Optional<DimensionCircleNode> keyNode = child._checkCircle(visited, buildCircleNodeFunc);
            if (keyNode.isPresent()) {
                return keyNode;
            }
        }
        // Removing the node on the way back keeps visited equal to the current path, which limits
        // detection to real loops rather than descendants shared by two branches.
        visited.remove(curNode);
        return Optional.empty();
    }

    /**
     * 深度优先遍历(dfs: depth first travel)
     * 选择前序遍历(root -> children from left to right)
     *
     * @param consumer 参数
     */
    public void dfs(Consumer<DimensionTree<K, V>> consumer) {
        dfsPreOrder(consumer);
    }

    /**
     * 前序遍历，先根节点，再按照从左到右的顺序依次访问所有子节点
     *
     * @param consumer
     */
    public void dfsPreOrder(Consumer<DimensionTree<K, V>> consumer) {
        consumer.accept(this);
        for (DimensionTree<K, V> child : getChildren()) {
            child.dfsPreOrder(consumer);
        }
    }

    /**
     * 后序遍历，先从左至右遍历当前节点的子节点，再根节点
     *
     * @param consumer
     */
    public void dfsPostTravel(Consumer<DimensionTree<K, V>> consumer) {
        for (DimensionTree<K, V> child : getChildren()) {
            child.dfsPostTravel(consumer);
        }
        consumer.accept(this);
    }

    /**
     * 不遍历根节点
     *
     * @param consumer
     * @param startRow
     */
    public void dfsWithoutRoot(BiConsumer<DimensionTree<K, V>, Integer> consumer, Integer startRow) {
        // The counter lives in a one-element array so every recursive call advances the same
        // value. Here the children are numbered from startRow: startRow 0 with children A (which
        // has child A1) and B gives A=0, A1=1, B=2. startRow is unboxed, so it must not be null.
        int[] row = {startRow};
        for (DimensionTree<K, V> child : getChildren()) {
            child._dfsWithIdx(consumer, row);
        }
    }

    public void dfsWithIdx(BiConsumer<DimensionTree<K, V>, Integer> consumer, Integer startRow) {
        // Numbers nodes the same way as dfsWithoutRoot, but the root itself takes startRow.
        int[] row = {startRow};
        this._dfsWithIdx(consumer, row);
    }

    private void _dfsWithIdx(BiConsumer<DimensionTree<K, V>, Integer> consumer, int[] idx) {
        // The post-increment hands over the current number and advances it before the children
        // run, giving consecutive pre-order numbers.
        consumer.accept(this, idx[0]++);
        for (DimensionTree<K, V> child : getChildren()) {
            child._dfsWithIdx(consumer, idx);
        }
    }

    /**
     * 广度优先遍历(bfs: breadth first travel)
     * level traversal 层序遍历
     *
     * @param consumer
     */
    public void bfs(Consumer<DimensionTree<K, V>> consumer) {
        // The root goes to the consumer before it is queued. Each child goes to the consumer when
        // its parent is dequeued, so nodes arrive level by level, left to right.
        consumer.accept(this);
        LinkedList<DimensionTree<K, V>> list = new LinkedList<>();
        list.addLast(this);
        while (list.size() > 0) {
            DimensionTree<K, V> next = list.removeFirst();
            for (DimensionTree<K, V> child : next.getChildren()) {
                consumer.accept(child);
                list.addLast(child);
            }
        }
    }

    public int count() {
        int[] count = {0};
        // Counts this node plus every descendant reached through the child lists.
        dfs(c -> count[0]++);
        return count[0];
    }

    //==========================================

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getData() {
        return data;
    }

    public void setData(V data) {
        this.data = data;
    }

    public DimensionTree<K, V> getParent() {
        return parent;
    }

    public void setParent(DimensionTree<K, V> parent) {
        this.parent = parent;
    }

    public List<DimensionTree<K, V>> getChildren() {
        return children;
    }

    public void setChildren(List<DimensionTree<K, V>> children) {
        this.children = children;
    }


    @Override
    public String toString() {
        // Delegates to the payload, giving "null" when there is none.
        return data == null ? "null" : data.toString();
    }

    /**
     * Reorders each child list in place by the payload's dseq, with a null dseq treated as 0, then
     * recurses. List.sort is stable, so children with equal dseq keep their existing order. A null
     * node or a node without children ends the recursion.
     */
    public static void sort(DimensionTree<String, DimensionNode> node) {
        if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        node.getChildren().sort(Comparator.comparingInt(t -> t.getData().getDseq() == null ? 0 : t.getData().getDseq().intValue()));
        node.getChildren().forEach(DimensionTree::sort);

    }
}
