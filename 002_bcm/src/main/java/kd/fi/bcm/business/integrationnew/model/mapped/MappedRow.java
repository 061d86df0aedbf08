package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a mapping of an integration scheme: the source items by the mapped key of their
 * dimension, the target items by target dimension number, whether the value enters negated, and
 * for a formula mapping the ledger formula that gives the value. Rows are the same by their uuid.
 */
public class MappedRow {

    private final String uuid;
    private final Map<String, MappedSourceItem> srcMapped = new LinkedHashMap<>();
    private final Map<String, MappedTargetItem> targMapped = new LinkedHashMap<>();
    private boolean negate;
    private String expression;

    public MappedRow(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public Map<String, MappedSourceItem> getSrcMapped() {
        return srcMapped;
    }

    public Map<String, MappedTargetItem> getTargMapped() {
        return targMapped;
    }

    /** Adds a source item, merged into the item already there for its dimension. */
    public MappedRow addSource(MappedSourceItem item) {
        // Items are keyed by mapped key, not by id. A second entry for the same dimension is
        // merged into the first item, which stays in the map.
        srcMapped.merge(item.getMappedDim().getMappedKey(), item, MappedSourceItem::mergeSourceItem);
        return this;
    }

    public MappedRow addTarget(MappedTargetItem item) {
        // Targets are keyed by target dimension number; a second target for the same dimension
        // replaces the first.
        targMapped.put(item.getMappedDim().getNumber(), item);
        return this;
    }

    public boolean isNegate() {
        return negate;
    }

    public void setNegate(boolean negate) {
        this.negate = negate;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public boolean equals(Object o) {
        // Only the uuid counts, so rows with the same uuid collide as map keys. The uuid must not
        // be null here or in hashCode.
        return o instanceof MappedRow && uuid.equals(((MappedRow) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid + srcMapped.values() + "->" + targMapped.values();
    }
}
