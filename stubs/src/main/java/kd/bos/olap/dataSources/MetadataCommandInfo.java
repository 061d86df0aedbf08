// Stand-in for the host platform's OLAP metadata command: changes to a cube's outline (dimension
// short numbers, member storage kinds, parents' aggregation factors) and its read-only expression.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.metadata.MemberStorageTypes;

public class MetadataCommandInfo extends CommandInfo {

    private String readonlyExpression;

    private final Map<String, String> dimensions = new LinkedHashMap<>();

    private final Map<String, Map<String, MemberStorageTypes>> storageTypes = new LinkedHashMap<>();

    private final Map<String, Map<String, List<AggFactorMetadataItem>>> aggFactors = new LinkedHashMap<>();

    /**
     * A FEL condition over a cell's measures, written [__Measures__.NAME]: cells where it holds
     * keep their values (only the measures it reads may change). Empty clears it; null leaves it.
     */
    public void setReadonlyExpression(String readonlyExpression) {
        this.readonlyExpression = readonlyExpression;
    }

    public String getReadonlyExpression() {
        return readonlyExpression;
    }

    /** Adds a dimension, or gives it a short number members may be written with ("E@E1"). */
    public void addDimension(String number, String shortNumber) {
        dimensions.put(number, shortNumber);
    }

    public Map<String, String> getDimensions() {
        return dimensions;
    }

    public void alterStorageType(String dimension, String member, MemberStorageTypes type) {
        storageTypes.computeIfAbsent(dimension, k -> new LinkedHashMap<>()).put(member, type);
    }

    public Map<String, Map<String, MemberStorageTypes>> getStorageTypes() {
        return storageTypes;
    }

    /** Sets the children (with their factors) a parent aggregates; an empty list makes it a leaf. */
    public void setAggFactors(String dimension, String parent, List<AggFactorMetadataItem> factors) {
        aggFactors.computeIfAbsent(dimension, k -> new LinkedHashMap<>()).put(parent, new ArrayList<>(factors));
    }

    public Map<String, Map<String, List<AggFactorMetadataItem>>> getAggFactors() {
        return aggFactors;
    }
}
