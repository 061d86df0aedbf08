/*
 * Member query for defined property values. Each row becomes a leaf, default-storage node with no
 * aggregation, dseq 0 and copyfrom 0, tagged with its owning property's id and number. Nodes are
 * indexed by id and by number only, never in the share index. They are linked to parents through
 * the parentid column instead of parent.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.BcmCollectionUtils;

/**
 * 自定义属性值成员树
 */
public class PropertyMemberQuery extends AbstractMemberQuery {

    @Override
    public String getEntityName() {
        return "bcm_definedpropertyvalue";
    }

    @Override
    public String getSelectFields() {
        // Replaces the base column list entirely. getProperties is not appended, and addProperties
        // is not called by this createTreeNode.
        return "id,number,longnumber,name,dimension.number,dimension,model,level,parentid,propertyid.id,propertyid.number";
    }

    @Override
    public String getAgg(DynamicObject obj) {
        return "";
    }

    /**
     * 重写createTreeNode,属性值节点不区分共享节点,并记录所属属性
     * @param obj
     * @param model
     * @param nodeList
     * @param dimMap
     * @return
     */
    @Override
    public IDNumberTreeNode createTreeNode(DynamicObject obj, Pair<Long, String> model, MemberReader.NodeList nodeList, Map<String, Tuple<Long, String, String>> dimMap) {
        String dimNumber = obj.getString("dimension.number");
        // When the row has no dimension number, it is resolved from the dimension id.
        if (StringUtils.isEmpty(dimNumber)) {
            dimNumber = MemberReader.getDimensionNumById(obj.getLong("dimension"));
        }
        String number = obj.getString("number");

        IDNumberTreeNode node = new IDNumberTreeNode(obj.getLong("id"), number, EMPTY_STR, 0, obj.getInt("level"), dimMap.compute(dimNumber, (k, v) -> v == null ? Tuple.create(obj.getLong("dimension"), k, getEntityName()) : v), StorageTypeEnum.DEFAULT, true, model, 0L, obj.getString("name"));

        // A later row with the same number replaces the earlier one here, while both stay in
        // id2Node.
        Map<String, IDNumberTreeNode> number2Node = nodeList.getNumber2Node().computeIfAbsent(dimNumber, k -> BcmCollectionUtils.unRemoveLinkedMap());
        node.addProperty("property.id", obj.getLong("propertyid.id"));
        node.addProperty("property.number", obj.getString("propertyid.number"));
        number2Node.put(number, node);
        nodeList.getId2Node().put(obj.getLong("id"), node);
        return node;
    }

    @Override
    public void setParentAndChild(Map<Long, IDNumberTreeNode> id2Node, DynamicObjectCollection dcs) {
        dcs.forEach(obj -> {
            IDNumberTreeNode node = id2Node.get(obj.getLong("id"));
            // The parent is looked up by parentid, the column this entity selects instead of
            // parent.
            IDNumberTreeNode pNode = id2Node.get(obj.getLong("parentid"));
            if (pNode != null) {
                node.setParent(pNode);
                pNode.addChild(node);
            }
            // 处理共享节点
            if (node != null && node.isShare()) {
                IDNumberTreeNode baseNode = id2Node.get(node.getCopyfromId());
                if (baseNode != null) {
                    baseNode.addShareNode(node);
                }
            }
        });
    }
}
