// Stand-in for the host platform's OLAP dimension filter: a dimension and the members a command
// covers on it.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class DimensionFilterItem {

    private String name;

    private final List<String> values = new ArrayList<>();

    public DimensionFilterItem() {
    }

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values.addAll(values);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The members, as a list the caller may change. */
    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + values;
    }
}
