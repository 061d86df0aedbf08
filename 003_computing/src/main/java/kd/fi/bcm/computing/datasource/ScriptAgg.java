/*
 * Builds one OLAP batch that recomputes parent members from their children over a filter scope,
 * then runs it as a single non-query command. agg resolves each name to a dimension and tree node,
 * drops leaves, and orders the rest deepest level first. It then adds one level per parent,
 * holding an aggregation expression on that parent's dimension. A name that cannot be resolved
 * throws before anything is written.
 */
package kd.fi.bcm.computing.datasource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.AggAxis;
import kd.bos.olap.dataSources.AggExpressionItem;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.MultiDimensionAggExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * 汇总：把父成员按其下级及各下级的汇总方式（+、-、*、/，不汇总的略去）重算，范围内每个组合一次。
 * 多个父成员时先算层级深的，使上层汇总用到下层的结果。
 */
public class ScriptAgg {

    /**
     * Set as the main measure of every aggregation command.
     */
    private static final String MEASURE = "FMONEY";

    private final OlapConnection olapConnection;

    private final String modelNum;

    public ScriptAgg(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
        this.modelNum = olapConnection.getCatalog();
    }

    /**
     * Here the model number comes from the outline instead of the connection's catalog.
     */
    public ScriptAgg(OlapConnection olapConnection, IOutline outline) {
        this.olapConnection = olapConnection;
        this.modelNum = outline.getModelNum();
    }

    /**
     * Members are written "Dim@Member" (dimension number or short number) or as a bare number found
     * in one of the model's dimensions; a member without children has nothing to aggregate.
     */
    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        List<Pair<String, IDNumberTreeNode>> parents = new ArrayList<>();
        for (String name : memberNames) {
            Pair<String, IDNumberTreeNode> parent = resolve(name);
            // Leaf members are dropped without error, and a name given twice is added twice.
            if (parent.p2.getChildren() != null && !parent.p2.getChildren().isEmpty()) {
                parents.add(parent);
            }
        }
        // Deepest level first: parents at levels 2 and 4 put level 4 first. Equal levels keep
        // their argument order, because List.sort is stable.
        parents.sort(Comparator.comparingInt((Pair<String, IDNumberTreeNode> p) -> p.p2.getLevel()).reversed());
        BatchCommandInfo batch = new BatchCommandInfo();
        for (Pair<String, IDNumberTreeNode> parent : parents) {
            AggExpressionItem expression = new AggExpressionItem(parent.p2.getNumber());
            for (IDNumberTreeNode child : parent.p2.getChildren()) {
                String oprt = child.getAggOprt();
                // A child with no operator gets the skip operator, so it contributes nothing to
                // the parent.
                expression.addExpressRight(new AggPair(child.getNumber(), oprt == null || oprt.isEmpty() ? AggOprtEnum.SKIP.name : oprt));
            }
            AggAxis axis = new AggAxis();
            axis.setMainDimensionName(parent.p1);
            axis.addExpressionItem(expression);
            MultiDimensionAggExpressionItem aggItem = new MultiDimensionAggExpressionItem();
            aggItem.addAxis(axis);
            ComputingCommandInfo command = new ComputingCommandInfo();
            command.setMainMeaName(MEASURE);
            List<DimensionFilterItem> filters = new ArrayList<>();
            if (scopeInfo != null) {
                // Every scope filter is copied except one on the parent's own dimension. A null
                // scope gives no filters at all.
                scopeInfo.getFilters().stream().filter(f -> !f.getName().equals(parent.p1)).forEach(filters::add);
            }
            command.setFilter(filters);
            command.addExpression(aggItem);
            Level level = new Level();
            level.addCommand(command);
            // Each parent gets its own level, so the levels follow the sorted order.
            batch.addLevel(level);
        }
        // No command runs when none of the named members had children.
        if (!batch.getLevels().isEmpty()) {
            new OlapCommand(olapConnection, batch).executeNonQuery();
        }
    }

    private Pair<String, IDNumberTreeNode> resolve(String name) {
        Map<String, String> short2Number = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        String text = name == null ? "" : name.trim();
        int at = text.indexOf('@');
        // Same separator rule as the outline: '@' first, then '.', and position 0 counts as none.
        int sep = at > 0 ? at : text.indexOf('.');
        if (sep > 0) {
            String dimPart = text.substring(0, sep);
            // The dimension part may be a number or a short number. Neither part is trimmed again
            // after the split.
            String dim = short2Number.containsValue(dimPart) ? dimPart : short2Number.get(dimPart);
            if (dim != null) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, text.substring(sep + 1));
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    return Pair.onePair(dim, node);
                }
            }
        } else {
            // A bare number takes the first dimension, in the map's value order, that has such a
            // member. If two dimensions share the number, that order decides.
            for (String dim : short2Number.values()) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, text);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    return Pair.onePair(dim, node);
                }
            }
        }
        // Reached when the dimension part is unknown or no dimension has the member; the message
        // shows the name as it was given.
        throw new BizRuleException(String.format(ResManager.loadKDString("汇总成员%s不存在。", "ScriptAgg_0", "fi-bcm-computing", new Object[0]), name));
    }
}
