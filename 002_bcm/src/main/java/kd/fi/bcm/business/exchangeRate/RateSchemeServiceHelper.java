/*
 * Turns a flat list of organisation rows into an OrgTreeNode tree and renders it into a TreeView.
 * Rows are grouped by parent_id, the row numbered RateEntity is forced under parent 0, and the
 * first row grouped under 0 becomes the root. createNode then builds children recursively,
 * matching each node's id to other rows' parent_id and labelling each node through
 * formatDisplayName.
 */
package kd.fi.bcm.business.exchangeRate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

public class RateSchemeServiceHelper {

    /**
     * Number of the row that is always made a top-level row, whatever its parent_id says.
     */
    private static final String NO_RATE_ROOT = "RateEntity";

    /**
     * 构建左侧树
     * @param datas 节点数据
     * @param tree 树
     * @param showType 展示方式
     */
    public static OrgTreeNode buildLeftTree(DynamicObjectCollection datas,
                                            TreeView tree, String showType) {
        OrgTreeNode root = getOrgTree(datas, showType);
        // When no row sits under parent 0, an empty node is returned and the tree control is left
        // untouched.
        if (root == null) {
            return new OrgTreeNode("", "");
        }
        // Every node is set open before the model is rendered into the control.
        root = (OrgTreeNode) TreeBuilder.setOpen(root);
        root.SetIsOpened(true);

        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
        treemodel.buildEntryTree(tree);
        return root;
    }

    public static OrgTreeNode getOrgTree(DynamicObjectCollection rootNodeList, String showType) {
        return getOrgRoot(rootNodeList, showType);
    }

    private static OrgTreeNode getOrgRoot(DynamicObjectCollection rootNodeList, String showType) {
        Map<String, List<DynamicObject>> nodeMap = new HashMap<>(16);
        for (DynamicObject node : rootNodeList) {
            String parentId = node.getString("parent_id");
            List<DynamicObject> list = nodeMap.get(parentId);
            if (NO_RATE_ROOT.equals(node.getString("number"))) {
                // The input row itself is changed to parent 0, so callers see the change in their
                // collection.
                node.set("parent_id",0L);
                parentId = "0";
                list = nodeMap.get(parentId);
            }
            if (list == null) {
                list = new ArrayList<>(10);
                nodeMap.put(parentId, list);
            }
            list.add(node);
        }
        DynamicObject rootNode = null;
        // If several rows sit under 0, the first one in input order becomes the root, and the
        // others are not built.
        if (nodeMap.get("0") != null) {
            rootNode = nodeMap.get("0").get(0);
        }
        if (rootNode == null) {
            return null;
        }
        return createNode(rootNode, null, nodeMap, showType);
    }

    private static OrgTreeNode createNode(DynamicObject map, OrgTreeNode parentNode,
                                          Map<String, List<DynamicObject>> nodeMap, String showType) {
        String id = map.getString("id");
        String name = map.getString("name");
        String number = map.getString("number");
        Boolean isshare = map.getBoolean("issharescene");
        String formatName = formatDisplayName(showType, name, number, isshare);
        OrgTreeNode curNode = new OrgTreeNode(id, formatName, number);
        // Children are found by this node's id as a string, which has to equal the string form of
        // their parent_id.
        List<DynamicObject> list = nodeMap.get(id);
        curNode.SetIsOpened(true);
        if (parentNode != null) {
            curNode.setParent(parentNode);
            parentNode.addChild(curNode);
        }
        if (list != null) {
            for (DynamicObject dnm : list) {
                createNode(dnm, curNode, nodeMap, showType);
            }
        }
        return curNode;
    }

    /**
     * 格式化展示名称
     */
    public static String formatDisplayName(String showType, String name,
                                           String number, Boolean isshare) {
        StringBuilder formatName = new StringBuilder();
        // An empty showType falls back to number then name. An unknown value leaves the label
        // empty before the shared suffix.
        showType = StringUtils.isEmpty(showType) ? "3" : showType;
        switch (showType) {
            case "1":
                formatName.append(number);
                break;
            case "2":
                formatName.append(name);
                break;
            case "3":
                formatName.append(number);
                formatName.append(" ");
                formatName.append(name);
                break;
            default:
                break;
        }
        // isshare is unboxed, so a null value throws; true appends the localized shared marker.
        if (isshare) {
            formatName.append(ResManager.loadKDString("(共享)","RateSchemeServiceHelper_0",
                    "fi-bcm-business"));
        }

        return formatName.toString();
    }
}
