/*
 * Member query for the entity tree. It also selects longnumber and the parent's storage type,
 * skips rows whose status is A, and sorts by level and then dseq. Besides its own number, each
 * member other than the one numbered Entity is indexed under "parentnumber_number" when its parent
 * is not a share member.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 实体成员树
 */
public class EntityMemberQuery extends AbstractMemberQuery {

    @Override
    public List<String> getProperties() {
        return Arrays.asList("currency.number", "cslscheme.id", "cslscheme.number",
                "isexchangerate", "orgcode", "parent.number", "isindependentorg");
    }

    @Override
    protected String getSelectFields() {
        // Adds longnumber and parent.storagetype to the base column set; addProperties and
        // createTreeNode read both.
        String selectFields = "id,number,longnumber,name,dimension.number,dimension,model,level,issysmember,aggoprt,parent,copyfrom,dseq,storagetype,isleaf,parent.storagetype";
        if (!getProperties().isEmpty()) {
            selectFields += "," + String.join(",", getProperties());
        }
        return selectFields;
    }

    @Override
    public String getEntityName() {
        return "bcm_entitymembertree";
    }

    @Override
    public void addQFilter(QFilter filter) {
        // Rows with status A are excluded on both the full-build and refresh paths.
        filter.and(new QFilter("status", "!=", "A"));
    }

    @Override
    protected String orderBy() {
        // Rows arrive level by level, ordered by dseq within a level, so children are added to
        // parents in dseq order.
        return "level,dseq";
    }

    @Override
    public void addProperties(IDNumberTreeNode node, DynamicObject obj, Map<String, IDNumberTreeNode> number2Node) {
        //实体币别
        node.setCurrency(obj.getString("currency.number"));
        //合并方案
        node.addProperty("cslscheme", obj.get("cslscheme.number"));

        String number = obj.getString("number");
        if (!"Entity".equals(number)) {
            // For example, member E01 under parent G01 is also reachable as "G01_E01" in the
            // dimension's number map.
            String parentChildNum = obj.getString("parent.number") + "_" + number;
            if (!StorageTypeEnum.isShare(obj.getString("parent.storagetype"))) {
                number2Node.put(parentChildNum, node);
            }
        }
        // Overrides the base loop, so assostoremem gets no special case. Currency and scheme
        // numbers are also stored under their raw column names.
        getProperties().forEach(pro -> node.addProperty(pro, obj.get(pro)));
    }


    @Override
    protected IDNumberTreeNode createTreeNode(DynamicObject obj, Pair<Long, String> model, MemberReader.NodeList nodeList, Map<String, Tuple<Long, String, String>> dimMap) {
        // The base builds, indexes and decorates the node; longnumber is set afterward.
        IDNumberTreeNode node =  super.createTreeNode(obj, model, nodeList, dimMap);
        //LongNumber
        node.setLongNumber(obj.getString("longnumber"));
        return node;

    }
}
