// Stand-in for the host platform's OLAP select command: the dimensions to group by, the measures
// to read, dimension filters, and a row limit. Dimensions neither selected nor filtered are summed.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo extends CommandInfo {

    private List<String> dimensions = new ArrayList<>();

    private List<String> measures = new ArrayList<>();

    private final List<DimensionFilterItem> filter = new ArrayList<>();

    private int top;

    private boolean excludeDynamicCalcResult;

    private boolean includeDynamicMemberWhenNullFilter;

    public void addDims(String... dimensions) {
        this.dimensions.addAll(Arrays.asList(dimensions));
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void addMeasures(String... measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    public void setMeasures(List<String> measures) {
        this.measures = measures;
    }

    public List<String> getMeasures() {
        return measures;
    }

    /** Adds members to the filter of a dimension (a new filter for its first members). */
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

    /** At most this many rows; 0 for all. */
    public void setTop(int top) {
        this.top = top;
    }

    public int getTop() {
        return top;
    }

    /** True: filtered members that are dynamically calculated parents give no rows. */
    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean getExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    /** True: a selected dimension without filter also gives rows for its dynamically calculated parents. */
    public void setIncludeDynamicMemberWhenNullFilter(boolean includeDynamicMemberWhenNullFilter) {
        this.includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter;
    }

    public boolean getIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    @Override
    public String toString() {
        return "select " + dimensions + " " + measures + " where " + filter + (top > 0 ? " top " + top : "");
    }
}
