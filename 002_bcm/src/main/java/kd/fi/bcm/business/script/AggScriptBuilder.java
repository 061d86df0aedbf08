package kd.fi.bcm.business.script;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.serviceHelper.DataMonitorServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * An aggregation over a scope: each member given (by dimension) gets the sum of its children, each
 * child taken with its own aggregation operator (children that skip aggregation are left out).
 * The aggregation runs on the cube as one multi-dimension aggregation command.
 */
public class AggScriptBuilder extends ScopeBuilder {

    private static final long serialVersionUID = 1L;

    private final String cube;
    private final PairList<String, String> aggMembers = new PairList<>();
    /**
     * Defaults to C1 unless setSourceEnum changes it.
     */
    private OlapSourceEnum sourceEnum = OlapSourceEnum.C1;
    /** Whether the data states of the organizations in the scope are set to "changed" afterwards. */
    private boolean needUpdateDataStatus = true;

    public AggScriptBuilder(String cube) {
        this.cube = cube;
    }

    /** Aggregates the member of the dimension from its children. */
    public void addAggMember(String dimNum, String memberNum) {
        aggMembers.addPair(dimNum, memberNum);
    }

    public void setSourceEnum(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    public boolean isNeedUpdateDataStatus() {
        return needUpdateDataStatus;
    }

    public void setNeedUpdateDataStatus(boolean needUpdateDataStatus) {
        this.needUpdateDataStatus = needUpdateDataStatus;
    }

    /** Dimension number to the members of its scope. */
    public Map<String, String[]> getScopeAndDimNum() {
        Map<String, String[]> map = new LinkedHashMap<>(16);
        getScopes().forEach(s -> map.put(s.getDimNum(), s.getScope()));
        return map;
    }

    /**
     * Runs the aggregation; members without children are left as they are. Afterwards the data
     * states follow the change unless that was switched off.
     */
    public void execute() {
        MultiDimAggCommandBuilder builder = new MultiDimAggCommandBuilder(cube, sourceEnum);
        boolean hasAxis = false;
        for (Pair<String, String> agg : aggMembers) {
            // Each added member must exist in the cube, since its children are read without a null
            // check.
            IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, agg.p1, agg.p2);
            PairList<String, String> children = new PairList<>();
            for (IDNumberTreeNode child : member.getChildren()) {
                AggOprtEnum oprt = oprtOf(child.getAggOprt());
                // SKIP and NONE children add nothing, so they are left out of the expression.
                if (oprt != AggOprtEnum.SKIP && oprt != AggOprtEnum.NONE) {
                    children.addPair(child.getNumber(), oprt.getName());
                }
            }
            // A member with no aggregating children gets no axis and is left unchanged.
            if (children.isEmpty()) {
                continue;
            }
            builder.builtAggAxis().setMainDimensionName(agg.p1).setLeftAggExpressionItem(agg.p2).setRightAggExpressionItems(children)
                    .endBuilt();
            hasAxis = true;
        }
        // Without any axis, no command is posted and dataMonitor is not called.
        if (!hasAxis) {
            return;
        }
        MultiDimAggCommandBuilder.FilterBuilder filter = builder.builtFilter();
        // Every scope dimension becomes a filter of the command, so the sums are computed only
        // inside the scope.
        getScopes().forEach(s -> filter.addDimensionFilter(s.getDimNum(), s.getScope()));
        filter.endBuilt().postCommand();
        // This runs after the command is posted. The needUpdateDataStatus flag is not read here;
        // dataMonitor receives this builder.
        DataMonitorServiceHelper.dataMonitor(this, cube, null);
    }

    /** An operator stored by sign ("1") or by symbol ("+"); add when none is stored. */
    private static AggOprtEnum oprtOf(String stored) {
        // A child with no stored operator is added.
        if (stored == null || stored.isEmpty()) {
            return AggOprtEnum.ADD;
        }
        for (AggOprtEnum e : AggOprtEnum.values()) {
            // Each constant is tried by sign, then by symbol, in the enum's order. The first match
            // wins.
            if (e.getSign().equals(stored) || e.getName().equals(stored)) {
                return e;
            }
        }
        // Unknown text is treated as add.
        return AggOprtEnum.ADD;
    }
}
