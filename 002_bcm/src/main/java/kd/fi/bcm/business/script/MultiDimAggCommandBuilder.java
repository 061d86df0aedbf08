/*
 * Builds one OLAP computing command for a cube and runs it. The constructor creates the command
 * with its main measure, a single multi-dimension aggregation item and the source measure for the
 * given source. builtAggAxis and builtFilter hand out child builders that write into that shared
 * command, and each endBuilt returns the parent so calls chain. postCommand must come last, since
 * an axis reaches the aggregation item only through its endBuilt.
 */
package kd.fi.bcm.business.script;

import java.util.List;
import java.util.Objects;

import kd.bos.olap.dataSources.AggAxis;
import kd.bos.olap.dataSources.AggExpressionItem;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.MultiDimensionAggExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

public class MultiDimAggCommandBuilder {

    private String cube;
    private ComputingCommandInfo command;
    private MultiDimensionAggExpressionItem aggItem;

    public MultiDimAggCommandBuilder(String cube, OlapSourceEnum sourceEnum) {
        this.cube = cube;
        this.command = new ComputingCommandInfo();
        this.command.setMainMeaName("FMONEY");
        // The aggregation item is added to the command right away, so axes attached later through
        // aggItem land in the same object the command already holds.
        this.aggItem = new MultiDimensionAggExpressionItem();
        command.addExpression(aggItem);
        OlapCommandUtil.addSourceMeasure(cube, command, sourceEnum);
    }

    /**
     * Each call starts a fresh axis, so several axes can be added to the one aggregation item.
     */
    public AggAxisBuilder builtAggAxis() {
        return new AggAxisBuilder(this);
    }

    public FilterBuilder builtFilter() {
        return new FilterBuilder(this);
    }

    /**
     * Opens a connection for the cube through OlapServiceHelper and executes the compute on it;
     * nothing is returned.
     */
    public void postCommand() {
        OlapCommand cmd = new OlapCommand(OlapServiceHelper.getOlapConnection(this.cube), this.command);
        cmd.executeCompute();
    }

    public static class AggAxisBuilder extends AbstractBuilder {
        private AggAxis axis = new AggAxis();
        private AggExpressionItem aggExpr;

        AggAxisBuilder(MultiDimAggCommandBuilder builder) {
            super(builder);
        }

        public AggAxisBuilder setMainDimensionName(String dim) {
            this.axis.setMainDimensionName(dim);
            return this;
        }

        /**
         * Takes effect only when no expression item exists yet. Once a right-side setter has
         * created one, the left member passed here is ignored, so the left member must be set
         * first.
         */
        public AggAxisBuilder setLeftAggExpressionItem(String member) {
            Objects.requireNonNull(member);
            if (this.aggExpr == null) {
                this.aggExpr = new AggExpressionItem(member);
            }
            return this;
        }

        public AggAxisBuilder setRightAggExpressionItem(String member, String oprt) {
            if (this.aggExpr == null) {
                this.aggExpr = new AggExpressionItem();
            }
            Objects.requireNonNull(member);
            Objects.requireNonNull(oprt);
            this.aggExpr.addExpressRight(new AggPair(member, oprt));
            return this;
        }

        /**
         * Adds every pair in order to the same expression item, with p1 as the member and p2 as
         * the operator.
         */
        public AggAxisBuilder setRightAggExpressionItems(PairList<String, String> pairs) {
            if (this.aggExpr == null) {
                this.aggExpr = new AggExpressionItem();
            }
            pairs.forEach(p -> this.aggExpr.addExpressRight(new AggPair(p.p1, p.p2)));
            return this;
        }

        /**
         * Pairs each member with AggOprtEnum.ADD, e.g. members B and C add (B, add) and (C, add)
         * to the right side.
         */
        public AggAxisBuilder setRightAggExpressionItemsByDefaultAddOprt (String... members) {
            if (this.aggExpr == null) {
                this.aggExpr = new AggExpressionItem();
            }
            for (String m : members) {
                this.aggExpr.addExpressRight(new AggPair(m, AggOprtEnum.ADD.name));
            }
            return this;
        }

        @Override
        public MultiDimAggCommandBuilder endBuilt() {
            this.axis.addExpressionItem(this.aggExpr);
            this.getBuilder().aggItem.addAxis(this.axis);
            return this.getBuilder();
        }
    }

    public static class FilterBuilder extends AbstractBuilder {
        FilterBuilder(MultiDimAggCommandBuilder builder) {
            super(builder);
        }

        /**
         * Filters go straight into the command, so they apply even if endBuilt is never called.
         */
        public FilterBuilder addDimensionFilter(String dim, String... filters) {
            this.getBuilder().command.addFilter(dim, filters);
            return this;
        }

        public FilterBuilder setDimensionFilter(List<DimensionFilterItem> filters) {
            this.getBuilder().command.setFilter(filters);
            return this;
        }

        @Override
        public MultiDimAggCommandBuilder endBuilt() {
            return this.getBuilder();
        }

    }

    static abstract class AbstractBuilder {
        private MultiDimAggCommandBuilder builder;

        AbstractBuilder(MultiDimAggCommandBuilder builder) {
            this.builder = builder;
        }

        public void setBuilder(MultiDimAggCommandBuilder builder) {
            this.builder = builder;
        }

        public MultiDimAggCommandBuilder getBuilder() {
            return this.builder;
        }

        abstract MultiDimAggCommandBuilder endBuilt();

    }
}
