// Stand-in for the host platform's OLAP save command: the cross dimensions and measures of the
// rows a writer sends, the fixed dimension members and fixed measure values every row gets.
package kd.bos.olap.dataSources;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SaveCommandInfo extends CommandInfo {

    private final List<String> dimensions = new ArrayList<>();

    private final List<String> measures = new ArrayList<>();

    private final List<FixedDimension> fixedDimensions = new ArrayList<>();

    private final List<Map.Entry<String, Object>> fixedMeasures = new ArrayList<>();

    public void setDimensions(String... dimensions) {
        this.dimensions.clear();
        this.dimensions.addAll(Arrays.asList(dimensions));
    }

    public void addDimensions(String... dimensions) {
        this.dimensions.addAll(Arrays.asList(dimensions));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setMeasures(String... measures) {
        this.measures.clear();
        this.measures.addAll(Arrays.asList(measures));
    }

    public List<String> getMeasures() {
        return measures;
    }

    /** A pair {dimension, member} fixed for every saved cell. */
    public void addfixedDimension(String[] dimensionAndMember) {
        fixedDimensions.add(new FixedDimension(dimensionAndMember[0], dimensionAndMember[1]));
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    /** A measure value written with every saved cell (as the data source). */
    public void addFixedMeasure(String measure, Object value) {
        fixedMeasures.add(new AbstractMap.SimpleEntry<>(measure, value));
    }

    public List<Map.Entry<String, Object>> getFixedMeasures() {
        return fixedMeasures;
    }

    @Override
    public String toString() {
        return "save " + dimensions + " " + measures + " fixed " + fixedDimensions + " " + fixedMeasures;
    }
}
