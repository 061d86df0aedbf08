package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The nodes of a member tree as plain rows, and the ancestors of a node among them.
 */
public class QueryTreenodeHelper {

    private QueryTreenodeHelper() {
    }

    /**
     * Every member of the dimension in the model, each as a map of id, parentid, number and name
     * (ids as text, "0" for a root).
     */
    public static List<Map<String, String>> getallnode(String entityName, String dimensionId, String modelId) {
        QFilter filter = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        // Without a dimension id, every member of the model is returned, across all dimensions.
        if (dimensionId != null && !dimensionId.isEmpty()) {
            filter.and(new QFilter("dimension", QCP.equals, LongUtil.toLong(dimensionId)));
        }
        List<Map<String, String>> nodes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,parent,number,name", filter.toArray())) {
            Map<String, String> node = new HashMap<>(4);
            node.put("id", String.valueOf(row.getLong("id")));
            // A root is stored with parentid "0". queryAllParentNodeList stops there.
            node.put("parentid", String.valueOf(row.getLong("parent")));
            node.put("number", row.getString("number"));
            node.put("name", row.getString("name"));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Adds the ids of the node's ancestors to parents, nearest first, and returns parents. The
     * walk stops at a root or at an id that is not among the nodes.
     */
    public static List<String> queryAllParentNodeList(String nodeId, List<String> parents, List<Map<String, String>> nodes) {
        // If an id appears twice among the nodes, the later node's parent wins.
        Map<String, String> parentOf = new HashMap<>(nodes.size() * 2);
        for (Map<String, String> node : nodes) {
            parentOf.put(node.get("id"), node.get("parentid"));
        }
        String current = parentOf.get(nodeId);
        // The walk stops at an id already in parents. This ends cycles and leaves out ids the
        // caller put in before. For example, with 3→2→1→0 and nodeId "3", the ids added are [2,
        // 1].
        while (current != null && !"0".equals(current) && !parents.contains(current)) {
            parents.add(current);
            current = parentOf.get(current);
        }
        return parents;
    }
}
