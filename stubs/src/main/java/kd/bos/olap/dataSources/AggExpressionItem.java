// Stand-in for the host platform's OLAP aggregation expression on one axis: the target member and
// the members (with operators) it is aggregated from.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class AggExpressionItem {

    private String expressLeft;

    private final List<AggPair> expressRight = new ArrayList<>();

    public AggExpressionItem() {
    }

    public AggExpressionItem(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    public String getExpressLeft() {
        return expressLeft;
    }

    public void addExpressRight(AggPair pair) {
        expressRight.add(pair);
    }

    public List<AggPair> getExpressRight() {
        return expressRight;
    }

    @Override
    public String toString() {
        return expressLeft + " = " + expressRight;
    }
}
