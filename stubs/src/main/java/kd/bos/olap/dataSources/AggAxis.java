// Stand-in for the host platform's OLAP aggregation axis: a dimension and its aggregation
// expressions.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class AggAxis {

    private String mainDimensionName;

    private final List<AggExpressionItem> expressionItems = new ArrayList<>();

    public String getMainDimensionName() {
        return mainDimensionName;
    }

    public void setMainDimensionName(String mainDimensionName) {
        this.mainDimensionName = mainDimensionName;
    }

    public void addExpressionItem(AggExpressionItem item) {
        expressionItems.add(item);
    }

    public List<AggExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    @Override
    public String toString() {
        return mainDimensionName + expressionItems;
    }
}
