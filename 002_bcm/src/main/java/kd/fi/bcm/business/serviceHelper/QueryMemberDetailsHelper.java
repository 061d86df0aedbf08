/*
 * Turns a member and a range code into member nodes taken from the MemberReader cache. resolve
 * handles one member, expanded by range, or, for codes of 10000 and above, the members saved in
 * the bcm_memberlist row for that model and code. resolveDefined scans every cached node of the
 * entity for a matching defined-property value and expands each match with range. Both drop shared
 * nodes when the type is MEMBERPERM. The public methods map the nodes to numbers or ids in a
 * LinkedHashSet, which keeps first-seen order and removes duplicates. change2BaseMember reads
 * copyfrom rows directly from bcm_entitymembertree.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 成员范围明细: the members a member and its range (scope, see {@link RangeEnum}) stand for: the
 * member itself, its children, descendants, siblings, base or non-base descendants, or the members
 * of a member list (bcm_memberlist, scope 10000 and more). A value of a defined property stands
 * for the members that have the value, each taken with the range. For member permissions shared
 * members are left out.
 */
public class QueryMemberDetailsHelper {

    private QueryMemberDetailsHelper() {
    }

    private static List<IDNumberTreeNode> resolve(String entity, Long memberId, int scope, String modelId, DetailTypeEnum type) {
        long model = LongUtil.toLong(modelId);
        List<IDNumberTreeNode> result = new ArrayList<>();
        // For list codes memberId is ignored and the scope code itself is the lookup key. For
        // example, scope 10003 loads the list of this model whose membscope is 10003. If no such
        // list exists, the result is empty.
        if (scope >= RangeEnum.VALUE_10000.getValue()) {
            DynamicObject list = BusinessDataServiceHelper.loadSingle("bcm_memberlist", "id,membscope,members",
                    new QFilter[] {new QFilter("modelid", QCP.equals, model), new QFilter("membscope", QCP.equals, scope)});
            if (list != null) {
                for (DynamicObject m : list.getDynamicObjectCollection("members")) {
                    IDNumberTreeNode n = MemberReader.findMemberById(model, entity, m.getLong("memberid"));
                    // NotFoundTreeNode is a sentinel compared by identity, so listed members
                    // missing from the cache are skipped rather than failing the call.
                    if (n != IDNumberTreeNode.NotFoundTreeNode) {
                        result.add(n);
                    }
                }
            }
        } else {
            // An id the cache does not know yields an empty list, not an error.
            IDNumberTreeNode node = MemberReader.findMemberById(model, entity, memberId);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                result.addAll(range(node, scope));
            }
        }
        // The filter runs after expansion, so a shared node is removed even when it was reached
        // only as a child or descendant. A null type keeps shared nodes.
        if (type == DetailTypeEnum.MEMBERPERM) {
            result.removeIf(IDNumberTreeNode::isShare);
        }
        return result;
    }

    /** The members a member and its range stand for. */
    private static List<IDNumberTreeNode> range(IDNumberTreeNode node, int scope) {
        List<IDNumberTreeNode> result = new ArrayList<>();
        // A code that getRangeByVal does not map gives null, which falls back to VALUE_10;
        // VALUE_10 has no case and ends in default, so the member alone is returned.
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        // Read once for the two sibling cases; it is null for a root.
        IDNumberTreeNode parent = node.getParent();
        switch (range == null ? RangeEnum.VALUE_10 : range) {
            case VALUE_20:
                result.addAll(node.getChildren());
                break;
            case VALUE_30:
                result.add(node);
                result.addAll(node.getChildren());
                break;
            case VALUE_40:
                result.addAll(node.getAllChildren());
                break;
            case VALUE_50:
                result.add(node);
                result.addAll(node.getAllChildren());
                break;
            case VALUE_60:
                if (parent != null) {
                    // The node is excluded by id rather than by reference. A root has no parent,
                    // so this range gives an empty list.
                    parent.getChildren().stream().filter(c -> !c.getId().equals(node.getId())).forEach(result::add);
                }
                break;
            case VALUE_70:
                if (parent != null) {
                    // Unlike VALUE_60, this includes the node itself; a root yields only itself.
                    result.addAll(parent.getChildren());
                } else {
                    result.add(node);
                }
                break;
            case VALUE_90:
                // A leaf has nothing below it, so it stands for itself.
                if (node.isLeaf()) {
                    result.add(node);
                } else {
                    result.addAll(node.getAllChildren(2));
                }
                break;
            case VALUE_110:
                // A leaf is not added here; only what getAllChildren(1) returns is kept for it.
                if (!node.isLeaf()) {
                    result.add(node);
                }
                result.addAll(node.getAllChildren(1));
                break;
            // Reached by VALUE_10, by unmapped codes and by any constant without a case of its
            // own.
            default:
                result.add(node);
        }
        return result;
    }

    /** The numbers of the members a member and its range stand for. */
    public static Set<String> queryMemberNumbersByRange(String entity, Long memberId, String number, int scope, String modelId,
            DetailTypeEnum type) {
        // Several nodes with the same number, such as a member and its shares, collapse to a
        // single entry here.
        return resolve(entity, memberId, scope, modelId, type).stream().map(IDNumberTreeNode::getNumber)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The ids of the members a member and its range stand for. */
    public static Set<Long> queryMemberIdsByRange(String entity, Long memberId, int scope, String modelId, DetailTypeEnum type) {
        return resolve(entity, memberId, scope, modelId, type).stream().map(IDNumberTreeNode::getId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Uses OTHERS, so shared members stay in; the result holds member numbers.
     */
    public static Set<String> getMemberIdsByRange4Number(String entity, Long memberId, String number, int scope, String modelId) {
        return queryMemberNumbersByRange(entity, memberId, number, scope, modelId, DetailTypeEnum.OTHERS);
    }

    /** The members that have the value of the defined property, each taken with the range. */
    private static List<IDNumberTreeNode> resolveDefined(String entity, Long valueId, int scope, String modelId, DetailTypeEnum type) {
        DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,number,propertyid.number propnum",
                new QFilter[] {new QFilter("id", QCP.equals, valueId)});
        List<IDNumberTreeNode> result = new ArrayList<>();
        // An unknown value id gives an empty list and skips the cache scan.
        if (value == null) {
            return result;
        }
        long model = LongUtil.toLong(modelId);
        String propNum = value.getString("propnum");
        String valueNum = value.getString("number");
        // Visits every cached node of the entity, so the cost grows with the size of the
        // dimension.
        for (IDNumberTreeNode node : MemberReader.getAllNodeFromCache(entity, model).values()) {
            // Compared from the value side, so nodes whose property value is null simply do not
            // match.
            if (valueNum.equals(node.getCustomPropVal(propNum))) {
                for (IDNumberTreeNode n : range(node, scope)) {
                    // Removes overlap between ranges. For example, with VALUE_50, if both a parent
                    // and its child hold the value, the child would otherwise be added twice.
                    if (!result.contains(n)) {
                        result.add(n);
                    }
                }
            }
        }
        if (type == DetailTypeEnum.MEMBERPERM) {
            result.removeIf(IDNumberTreeNode::isShare);
        }
        return result;
    }

    public static Set<Long> getMemberIdsByDefinedRange(String entity, Long valueId, String number, int scope, String modelId,
            DetailTypeEnum type) {
        return resolveDefined(entity, valueId, scope, modelId, type).stream().map(IDNumberTreeNode::getId)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static Set<String> getMemberIdsByDefinedRange4Number(String entity, Long valueId, String number, int scope, String modelId,
            DetailTypeEnum type) {
        return resolveDefined(entity, valueId, scope, modelId, type).stream().map(IDNumberTreeNode::getNumber)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The base members of organisations: a shared organisation stands for the organisation it
     * copies.
     */
    public static Set<Long> change2BaseMember(Collection<Long> orgIds) {
        Set<Long> result = new LinkedHashSet<>();
        // Returns before querying, so no IN filter is built over an empty collection.
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom",
                new QFilter[] {new QFilter("id", QCP.in, orgIds)})) {
            // A copyfrom of 0 marks a member that is not shared, so its own id is kept. For
            // example, ids {5, 8} where 8 copies 5 give {5}. Ids with no row are dropped, and the
            // order follows the query rows.
            long copyfrom = row.getLong("copyfrom");
            result.add(copyfrom != 0L ? copyfrom : row.getLong("id"));
        }
        return result;
    }
}
