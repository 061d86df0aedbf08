/*
 * Wraps a dimension member record, optionally paired with a share record, as tree node data, and
 * builds, checks and extends dimension trees from such records. createDimensionTree links records
 * by parent id into DimensionTree nodes keyed by number, which the public entry points then sort
 * or check for cycles. refChildren and refChildrenOfDim copy a stored subtree under a shared node,
 * and updateLongNumber fills '!'-joined long numbers down a built tree.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * @description 维度节点
 * 
 */

public class DimensionNode {
    /**
     * Member record; the two-argument constructor falls back to the share record when this is
     * null, and copies read aggoprt from it when no share record exists.
     */
    private DynamicObject dyn;
    /**
     * Share record whose id, parent, aggoprt, modify data and dseq override the member record's in
     * the two-argument constructor.
     */
    private DynamicObject shareDyn;
    /**
     * 节点id
     */
    private long id;
    /**
     * 标准成员id，包括共享与存储成员
     */
    private long memberId;
    private long parent;
    private boolean isLeaf;
    /**
     * 存储类型
     */
    private String storageType;
    /**
     * 聚合运算符
     */
    private String aggoprt;

    /**
     * 修改时间
     */
    private Date modifyTime;

    private String modifier;
    /**
     * 节点编码
     */
    private String number;

    /**
     * 长编码
     */
    private String longNumber;
    /**
     * 维度排序号
     */
    private Integer dseq;

    private DimNodeType nodeType; //共享引用存储类型 / 共享 / 存储

    private Map<String, Object> propExtend = new HashMap<>(8);

    /**
     * Depth bound for refChildren and refChildrenOfDim: copying stops once the cursor exceeds 500,
     * so a cyclic or very deep stored tree cannot recurse without limit.
     */
    private static final int maxLevel = 500;

    /**
     * A null record leaves every field at its default, so id, parent and memberId are 0 and
     * nodeType is null.
     */
    public DimensionNode(DynamicObject dyn) {
        if (dyn != null) {
            this.dyn = dyn;

            DataEntityPropertyCollection properties = dyn.getDataEntityType().getProperties();
            id = dyn.getLong("id");
            parent = getLongCompatible(dyn, "parent");
            storageType = dyn.getString("storagetype");
            isLeaf = dyn.getBoolean("isleaf");
            long copyfrom = getLongCompatible(dyn, "copyfrom");
            // A copied member points back to its origin: copyfrom 88 gives memberId 88, while
            // copyfrom 0 makes memberId equal the node id.
            memberId = copyfrom == 0 ? id : copyfrom;
            // Records of type bcm_structofextend get an empty aggoprt instead of reading the
            // field.
            aggoprt = !"bcm_structofextend".equals(dyn.getDynamicObjectType().getName()) ? dyn.getString("aggoprt") : "";
            modifyTime = dyn.getDate("modifytime");
            if (properties.get("modifier") != null) {
                modifier = dyn.getString("modifier");
            }
            number = dyn.getString("number");
            dseq = dyn.getInt("dseq");
            if (StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
                nodeType = DimNodeType.SHARE_E;
            } else {
                nodeType = DimNodeType.STORE;
            }
        }

    }

    /**
     * Runs the single-record constructor, then, when a share record is given, overwrites id,
     * parent, memberId, aggoprt, modify data and dseq from it, while isleaf and number come from
     * the member record, or from the share record if the member is null; the node is then typed
     * SHARE_E with share storage.
     */
    public DimensionNode(DynamicObject dyn, DynamicObject shareDyn) {
        this(dyn);
        if (shareDyn != null) {
            this.dyn = dyn == null ? shareDyn : dyn;
            this.shareDyn = shareDyn;
            id = shareDyn.getLong("id");
            parent = getLongCompatible(shareDyn, "parent");
            storageType = StorageTypeEnum.SHARE.getOIndex();
            long copyfrom = getLongCompatible(shareDyn, "copyfrom");
            memberId = copyfrom == 0 ? id : copyfrom;
            isLeaf = this.dyn.getBoolean("isleaf");
            aggoprt = shareDyn.getString("aggoprt");
            modifyTime = shareDyn.getDate("modifytime");
            DataEntityPropertyCollection properties = shareDyn.getDataEntityType().getProperties();
            if (properties.get("modifier") != null) {
                modifier = shareDyn.getString("modifier");
            }
            number = this.dyn.getString("number");
            dseq = shareDyn.getInt("dseq");
            nodeType = DimNodeType.SHARE_E;


        }

    }

    /**
     * Returns null for no members. Nodes are created in input order, then linked by parent id; a
     * member with parent 0 becomes root, the last one winning, and a member whose parent is absent
     * becomes root only while none is set.
     */
    private static DimensionTree<String, DimensionNode> createDimensionTree(DynamicObject[] members) {
        if (members == null || members.length == 0) {
            return null;
        }
        DimensionTree<String, DimensionNode> root = null;
        Map<Long, DimensionTree<String, DimensionNode>> allIdMap = new LinkedHashMap<>(members.length);
        for (DynamicObject obj : members) {
            long id = getLongCompatible(obj, "id");
            String number = obj.getString("number");
            DimensionTree<String, DimensionNode> member = new DimensionTree<>(number, new DimensionNode(obj));
            allIdMap.put(id, member);
        }

        for (DimensionTree<String, DimensionNode> value : allIdMap.values()) {
            DimensionNode node = value.getData();
            long pid = node.getParent();
            if (pid != 0) {
                DimensionTree<String, DimensionNode> parent = allIdMap.get(pid);
                // For input C (parent 9, absent), A (parent 0), B (parent A): C becomes root, A
                // replaces it, B is attached to A, and C ends up outside the returned tree.
                if (parent == null && root == null) {
                    root = value;
                }
                if (parent != null) {
                    addChild(parent, value, true);
                }
            } else {
                root = value;
            }
        }
        return root;

    }

    /**
     * Builds the tree and has it check for cycles, mapping a node to a DimensionCircleNode that
     * carries the member number; no members gives an empty list.
     */
    public static List<DimensionCircleNode> checkDimTreeCircleWithPath(DynamicObject[] objs) {
        DimensionTree<String, DimensionNode> root = createDimensionTree(objs);
        if (root == null) {
            return Collections.EMPTY_LIST;
        }

        return root.checkCircleWithPath(x-> new DimensionCircleNode(((DimensionNode) x.getData()).getNumber()));
    }

    /**
     * Builds the linked tree and sorts it through DimensionTree.sort; the root is null when no
     * members are passed.
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] members) {
        DimensionTree<String, DimensionNode> root = createDimensionTree(members);
        DimensionTree.sort(root);

        return root;
    }

    /**
     * The back link set when setParent is true is what updateLongNumber reads.
     */
    private static <K,V> void addChild(DimensionTree<K,V> parent, DimensionTree<K,V> child,boolean setParent) {
        parent.getChildren().add(child);
        if (setParent) {
            child.setParent(parent);
        }
    }


    /**
     * Copies each child of nodeStored, recursively, under nodeShared with nodeShared's id as
     * parent; each copy's subtree is built before the copy is appended.
     */
    public static void refChildren(DimensionTree<String, DimensionNode> nodeShared, DimensionTree<String, DimensionNode> nodeStored, int cursor) {
        DimensionNode rootSharedNode = nodeShared.getData();
        if (cursor > maxLevel) {
            return;
        }
        for (DimensionTree<String, DimensionNode> storedChild : nodeStored.getChildren()) {
            DimensionNode storedNode = storedChild.getData();
            DimensionNode sharedNode = new DimensionNode(storedNode.getDyn(), storedNode.getShareDyn());
            DimensionTree<String, DimensionNode> sharedChild = new DimensionTree<>(storedNode.getNumber(), sharedNode);
            sharedNode.setParent(rootSharedNode.getId());
            sharedNode.setLeaf(storedNode.isLeaf());
            // Under a share parent each copy gets a new global id and becomes SHARE_V; since the
            // copy then carries the share storage type, its own children are given new ids the
            // same way one level down.
            if (StorageTypeEnum.SHARE.getOIndex().equals(rootSharedNode.getStorageType())) {
                sharedNode.setId(GlobalIdUtil.genGlobalLongId());
                sharedNode.setNodeType(DimNodeType.SHARE_V);
                sharedNode.setStorageType(StorageTypeEnum.SHARE.getOIndex());
                // 设置聚合运算符，无配置跟随存储成员的聚合运算符
                if (Objects.nonNull(sharedNode.getShareDyn())) {
                    sharedNode.setAggoprt(sharedNode.getShareDyn().getString("aggoprt"));
                } else {
                    sharedNode.setAggoprt(sharedNode.getDyn().getString("aggoprt"));
                }
            } else {
                // Under a non-share parent the copy keeps the stored member's id and storage type.
                sharedNode.setId(storedNode.getId());
                sharedNode.setStorageType(storedNode.getStorageType());
            }
            refChildren(sharedChild, storedChild, cursor + 1);
            addChild(nodeShared, sharedChild, true);
        }
    }

    /**
     * Same copy as refChildren, except that under a share parent it first loads that parent's
     * existing children from the entity named by menberentityid and reuses the id of one whose
     * number matches.
     */
    public static void refChildrenOfDim(DimensionTree<String, DimensionNode> nodeShared, DimensionTree<String, DimensionNode> nodeStored, int cursor, String menberentityid) {

        DimensionNode rootSharedNode = nodeShared.getData();
        if (cursor > maxLevel) {
            return;
        }
        DynamicObjectCollection childs = null;
        if (StorageTypeEnum.SHARE.getOIndex().equals(rootSharedNode.getStorageType())) {
            long sharePId = rootSharedNode.getId();
            QFilter qf = new QFilter("parent", "=", sharePId);
            childs = QueryServiceHelper.query(menberentityid, "id,number", qf.toArray());
        }
        for (DimensionTree<String, DimensionNode> storedChild : nodeStored.getChildren()) {
            DimensionNode storedNode = storedChild.getData();
            DimensionNode sharedNode = new DimensionNode(storedNode.getDyn(), storedNode.getShareDyn());
            DimensionTree<String, DimensionNode> sharedChild = new DimensionTree<>(storedNode.getNumber(), sharedNode);
            sharedNode.setParent(rootSharedNode.getId());
            sharedNode.setLeaf(storedNode.isLeaf());
            if (StorageTypeEnum.SHARE.getOIndex().equals(rootSharedNode.getStorageType())) {
                long shardNodeId = 0;
                if (childs != null && childs.size() > 0) {

                    // The first existing child with the same number wins; with no match, or no
                    // children found, a new global id is generated.
                    Optional<DynamicObject> shareNode = childs.stream().filter(x -> x.getString("number").equals(storedNode.getDyn().getString("number"))).findFirst();
                    if (shareNode.isPresent()) {
                        shardNodeId = shareNode.get().getLong("id");
                    }
                }
                if (shardNodeId == 0) {
                    shardNodeId = GlobalIdUtil.genGlobalLongId();
                }

                sharedNode.setId(shardNodeId);
                sharedNode.setNodeType(DimNodeType.SHARE_V);
                sharedNode.setStorageType(StorageTypeEnum.SHARE.getOIndex());
                // 设置聚合运算符，无配置跟随存储成员的聚合运算符
                if (Objects.nonNull(sharedNode.getShareDyn())) {
                    sharedNode.setAggoprt(sharedNode.getShareDyn().getString("aggoprt"));
                } else {
                    sharedNode.setAggoprt(sharedNode.getDyn().getString("aggoprt"));
                }
            } else {
                sharedNode.setId(storedNode.getId());
                sharedNode.setStorageType(storedNode.getStorageType());
            }
            // Deeper levels go through refChildren, so only direct children of nodeShared can
            // reuse existing ids.
            refChildren(sharedChild, storedChild, cursor + 1);
            addChild(nodeShared, sharedChild, true);
        }

    }

    /**
     * Sets each long number to the parent's long number and own number joined by '!': root A,
     * child B and grandchild C give A, A!B and A!B!C. A root that already has one, such as X!A,
     * keeps it, giving X!A!B below; each child reads its parent's value during the walk, so
     * parents must be visited first.
     */
    public static void updateLongNumber(DimensionTree<String, DimensionNode> tree) {
        tree.dfs(t -> {
            DimensionNode data = t.getData();
            String number = data.getNumber();
            DimensionTree<String, DimensionNode> parent = t.getParent();

            if (parent == null) {
                String longNumber = data.getLongNumber();
                if (longNumber == null) {
                    data.setLongNumber(number);
                }
            } else {
                String pln = parent.getData().getLongNumber();
                data.setLongNumber(String.join("!", pln, number));
            }
        });
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }




    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    /**
     * Also refreshes number and isLeaf from the new record; other fields keep earlier values, and
     * dyn must not be null.
     */
    public void setDyn(DynamicObject dyn) {
        this.dyn = dyn;
        this.number = dyn.getString("number");
        this.isLeaf = dyn.getBoolean("isleaf");
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public DynamicObject getShareDyn() {
        return shareDyn;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public String getNumber() {
        return number;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }


    public DimNodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(DimNodeType nodeType) {
        this.nodeType = nodeType;
    }

    public Object getPropExtend(String propName) {
        return propExtend.get(propName);
    }

    public void setPropExtend(String propName, Object value) {
        this.propExtend.put(propName, value);
    }

    /**
     * Reads an id whether the property holds a Long or a referenced object: null gives 0, a Long
     * 123 gives 123, and any other value is read as a DynamicObject whose id is returned.
     */
    public static long getLongCompatible(DynamicObject dyn, String prop) {
        return Objects.isNull(dyn.get(prop)) ? 0L : (dyn.get(prop) instanceof Long ? dyn.getLong(prop) : dyn.getDynamicObject(prop).getLong("id"));
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }
}
