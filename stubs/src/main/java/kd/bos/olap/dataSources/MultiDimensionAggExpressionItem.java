// Stand-in for the host platform's OLAP multi-dimension aggregation: over its axes together, each
// target combination gets the sum of the source combinations (their operators applied).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class MultiDimensionAggExpressionItem extends AbstractExpressionItem {

    private final List<AggAxis> axes = new ArrayList<>();

    public void addAxis(AggAxis axis) {
        axes.add(axis);
    }

    public List<AggAxis> getAxes() {
        return axes;
    }

    @Override
    public String toString() {
        return "agg " + axes;
    }
}
