/*
 * Holds one member of a dimension's member tree. Its identity (id, number, dimension, model, copy
 * source) is fixed, while ordering, storage, long number and currency can change. The tree is
 * formed by linking nodes with setParent, addChild and addShareNode, and values such as long
 * number, leaf status and descendant lists are worked out from those links on each call. Extra
 * properties sit in a map, filled by addProperty or lazily by loadAndConsumerProp from the
 * member's tree entity. NotFoundTreeNode is one shared sentinel that the add methods never change.
 */
package kd.fi.bcm.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.prop.MemberPropMamanger;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 维度成员树的节点：成员的 id、编码、名称、上下级、共享节点与额外属性，由成员树缓存（MemberReader）建出
 */
public class IDNumberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 找不到成员时返回的节点：id 为 0，编码、名称为空，没有上下级
     */
    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(0L, "", "", 0, 0,
            Tuple.create(0L, "", ""), StorageTypeEnum.DEFAULT, true, Pair.onePair(0L, ""), 0L, "");

    private final Long id;
    private final String number;
    private String name;
    private String aggOprt;
    private int dSeq;
    private int level;
    /** 维度：id、编码、成员实体 */
    private final Tuple<Long, String, String> dim;
    private StorageTypeEnum storageType;
    private final boolean leaf;
    /** 模型：id、编码 */
    private final Pair<Long, String> model;
    private final long copyfromId;
    private String longNumber;
    private String currency;
    /**
     * getLongNumber, getParent_SonNumber and getVirtualEntity read this, so the parent must be
     * linked before they give tree-based results.
     */
    private IDNumberTreeNode parent;
    /**
     * Only addShareNode sets this; null means the node is its own base.
     */
    private IDNumberTreeNode baseTreeNode;
    private final List<IDNumberTreeNode> children = new ArrayList<>();
    private final List<IDNumberTreeNode> shareNodes = new ArrayList<>();
    /**
     * Filled by addProperty and loadAndConsumerProp. It may hold null values, which containsKey
     * still counts as present.
     */
    private final Map<String, Object> properties = new HashMap<>(8);

    public IDNumberTreeNode(long id, String number, String aggOprt, int dSeq, int level, Tuple<Long, String, String> dim,
            StorageTypeEnum storageType, boolean leaf, Pair<Long, String> model, long copyfromId, String name) {
        this.id = id;
        this.number = number;
        this.aggOprt = aggOprt;
        this.dSeq = dSeq;
        this.level = level;
        this.dim = dim;
        this.storageType = storageType;
        this.leaf = leaf;
        this.model = model;
        this.copyfromId = copyfromId;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * 成员名称（当前语言的名称）
     */
    public void initLocaleNames(String name) {
        this.name = name;
    }

    public String getAggOprt() {
        return aggOprt;
    }

    public void setAggOprt(String aggOprt) {
        this.aggOprt = aggOprt;
    }

    public int getdSeq() {
        return dSeq;
    }

    public void setdSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    /**
     * 叶子成员：成员标为叶子，或树中没有下级
     */
    public boolean isLeaf() {
        return leaf || children.isEmpty();
    }

    public Long getDimId() {
        return dim.p1;
    }

    public String getDimNumber() {
        return dim.p2;
    }

    /**
     * 成员所在的成员树实体，如 bcm_entitymembertree
     */
    public String getEntityName() {
        return dim.p3;
    }

    public Long getModelId() {
        return model.p1;
    }

    public String getModelNumber() {
        return model.p2;
    }

    public Long getCopyfromId() {
        return copyfromId;
    }

    /**
     * 共享成员：复制自另一成员
     */
    public boolean isShare() {
        // Either sign alone is enough: a nonzero copyfromId, or the SHARE storage type.
        return copyfromId != 0L || storageType == StorageTypeEnum.SHARE;
    }

    /**
     * 长编码：从根到本成员的编码以 ! 相连；成员树未带长编码时按上级算出
     */
    public String getLongNumber() {
        // Example: with no stored long number, C under B under root A gives A!B!C. The value is
        // built recursively up the parent chain, and each call walks that chain again.
        if (longNumber == null || longNumber.isEmpty()) {
            return parent == null ? number : parent.getLongNumber() + "!" + number;
        }
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public IDNumberTreeNode getParent() {
        return parent;
    }

    public void setParent(IDNumberTreeNode parent) {
        this.parent = parent;
    }

    /**
     * 上级编码_本级编码，如 P1_E2；没有上级时为本级编码
     */
    public String getParent_SonNumber() {
        return parent == null ? number : parent.getNumber() + "_" + number;
    }

    /**
     * 虚拟组织编码：上级编码_本级编码，如 P1_C1；没有上级时为 null
     */
    public String getVirtualEntity() {
        return parent == null ? null : parent.getNumber() + "_" + number;
    }

    public List<IDNumberTreeNode> getChildren() {
        return children;
    }

    public void addChild(IDNumberTreeNode child) {
        // The sentinel is returned by every failed lookup, so it must never gain children. The
        // contains check keeps duplicates out, using a linear scan.
        if (this != NotFoundTreeNode && !children.contains(child)) {
            children.add(child);
        }
    }

    public List<IDNumberTreeNode> getShareNodes() {
        return shareNodes;
    }

    /**
     * 记下本成员的共享节点，共享节点的基础节点即本成员
     */
    public void addShareNode(IDNumberTreeNode shareNode) {
        if (this != NotFoundTreeNode && !shareNodes.contains(shareNode)) {
            shareNodes.add(shareNode);
            // Linking back here is what makes the shared node's getBaseTreeNode return this
            // member.
            shareNode.baseTreeNode = this;
        }
    }

    /**
     * 基础节点：共享节点复制自的成员，其余为本成员
     */
    public IDNumberTreeNode getBaseTreeNode() {
        return baseTreeNode == null ? this : baseTreeNode;
    }

    /**
     * The property's value, as the type the caller takes it for; null when not set.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        // The cast is unchecked, so a wrong type surfaces as a ClassCastException where the caller
        // assigns the result.
        return (T) properties.get(key);
    }

    public void addProperty(String key, Object value) {
        if (this != NotFoundTreeNode) {
            properties.put(key, value);
        }
    }

    /**
     * 成员的属性：已有时直接给出，否则从成员树实体读出该字段，经 consumer 取值后记下
     */
    public Object loadAndConsumerProp(String prop, Function<DynamicObject, Object> consumer) {
        // containsKey is used instead of a null check, so a stored null is returned without
        // another query. On the sentinel nothing is stored, so every call queries again.
        if (properties.containsKey(prop)) {
            return properties.get(prop);
        }
        // Reads only the one field prop from the entity named in the dimension tuple, filtered by
        // this member's id. No row gives null, and that null is recorded as well.
        DynamicObject row = QueryServiceHelper.queryOne(getEntityName(), prop, new QFilter("id", "=", id).toArray());
        Object value = row == null ? null : consumer.apply(row);
        addProperty(prop, value);
        return value;
    }

    /**
     * 成员的自定义属性值（属性值编码）；未设置为 null
     */
    public String getCustomPropVal(String propNumber) {
        return MemberPropMamanger.getMemberPropMamanger(getDimId(), getDimNumber(), getModelNumber()).getPropVal(id, propNumber);
    }

    /**
     * 全部下级（不含本成员），先序
     */
    public List<IDNumberTreeNode> getAllChildren() {
        return getAllChildren(0);
    }

    /**
     * 按范围取全部下级（不含本成员），先序：0 全部；1 非叶子；2 叶子；3 叶子中的基础成员（不含共享）；其余同 0
     */
    public List<IDNumberTreeNode> getAllChildren(int range) {
        List<IDNumberTreeNode> result = new ArrayList<>();
        collect(this, range, result);
        return result;
    }

    private static void collect(IDNumberTreeNode node, int range, List<IDNumberTreeNode> result) {
        // Each child is tested and added before its own descendants. The walk continues into
        // children that were not taken, so range decides only what is kept, not how deep the walk
        // goes.
        for (IDNumberTreeNode child : node.children) {
            boolean take;
            switch (range) {
                case 1:
                    take = !child.isLeaf();
                    break;
                case 2:
                    take = child.isLeaf();
                    break;
                case 3:
                    // A leaf with copyfromId 0 and a storage type other than SHARE is kept; a leaf
                    // copied from another member is dropped.
                    take = child.isLeaf() && !child.isShare();
                    break;
                default:
                    take = true;
            }
            if (take) {
                result.add(child);
            }
            collect(child, range, result);
        }
    }

    /**
     * 直接下级的 id
     */
    public Set<Long> getChildrenIds() {
        // LinkedHashSet keeps the children's order and drops a repeated id.
        Set<Long> ids = new LinkedHashSet<>();
        for (IDNumberTreeNode child : children) {
            ids.add(child.getId());
        }
        return ids;
    }

    /**
     * 全部下级的 id（不含本成员）
     */
    public Set<Long> getAllChildrenIds() {
        Set<Long> ids = new LinkedHashSet<>();
        // Uses a preorder walk with range 0, so the ids follow depth-first order.
        for (IDNumberTreeNode child : getAllChildren()) {
            ids.add(child.getId());
        }
        return ids;
    }

    @Override
    public String toString() {
        // Example: dimension Entity, number E1, id 100 prints Entity:E1(100).
        return dim.p2 + ":" + number + "(" + id + ")";
    }
}
