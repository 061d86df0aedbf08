// Stand-in for the host platform's OLAP computing command: expressions computed over a scope of
// dimension filters and written to one main measure (with fixed measure values, as the source).
package kd.bos.olap.dataSources;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ComputingCommandInfo extends CommandInfo {

    private final List<DimensionFilterItem> filter = new ArrayList<>();

    private String mainDimName;

    private String mainMeaName;

    private final List<AbstractExpressionItem> expressionItems = new ArrayList<>();

    private final List<Map.Entry<String, Object>> fixedMeasures = new ArrayList<>();

    /** The scope, copied: a later change to the caller's filters does not change the command. */
    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter.clear();
        for (DimensionFilterItem f : filter) {
            this.filter.add(new DimensionFilterItem(f.getName(), f.getValues()));
        }
    }

    public void addFilter(String dimension, String... members) {
        for (DimensionFilterItem item : filter) {
            if (item.getName().equals(dimension)) {
                item.getValues().addAll(Arrays.asList(members));
                return;
            }
        }
        filter.add(new DimensionFilterItem(dimension, Arrays.asList(members)));
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public String getMainDimName() {
        return mainDimName;
    }

    public void setMainDimName(String mainDimName) {
        this.mainDimName = mainDimName;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    public List<AbstractExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public void addExpression(AbstractExpressionItem item) {
        expressionItems.add(item);
    }

    /** A measure value written with every computed cell (as the data source). */
    public void addFixedMeasure(String measure, Object value) {
        fixedMeasures.add(new AbstractMap.SimpleEntry<>(measure, value));
    }

    public List<Map.Entry<String, Object>> getFixedMeasures() {
        return fixedMeasures;
    }

    @Override
    public String toString() {
        return "compute " + mainMeaName + " " + expressionItems + " over " + filter;
    }
}
