package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How the dimensions of an integration scheme are mapped: single relations (one source dimension
 * to one target dimension, the member taken from the mapping) by source dimension id, and the
 * source and target dimensions of the combined mappings.
 */
public class DimMappedRelation {

    /**
     * Insertion order is kept. A second relation for the same source dimension replaces the first
     * but keeps its place.
     */
    private final Map<Long, SingleDimRelationPair> singles = new LinkedHashMap<>();
    /**
     * This is one shared instance. Callers fill its maps directly; there are no adders.
     */
    private final MultiDimRelationPair multi = new MultiDimRelationPair();

    public DimMappedRelation addSingleDimRelation(MappedDimItem source, MappedDimItem target) {
        // Both sides start with an empty list of defaults.
        singles.put(source.getId(), new SingleDimRelationPair(new MappedDimDefaults(source), new MappedDimDefaults(target)));
        return this;
    }

    /** The single relation of the source dimension; null when the dimension has none. */
    public SingleDimRelationPair getSingeDimRelationByDimId(long sourceDimId) {
        // Only relations added through addSingleDimRelation are found, by their source dimension's
        // id.
        return singles.get(sourceDimId);
    }

    public MultiDimRelationPair getMultiDimRelaionPair() {
        return multi;
    }

    /** A source dimension mapped to one target dimension. */
    public static class SingleDimRelationPair {
        private final MappedDimDefaults sourceDimItem;
        private final MappedDimDefaults targetDimItem;

        public SingleDimRelationPair(MappedDimDefaults sourceDimItem, MappedDimDefaults targetDimItem) {
            this.sourceDimItem = sourceDimItem;
            this.targetDimItem = targetDimItem;
        }

        public MappedDimDefaults getTargetDimItem() {
            return targetDimItem;
        }
    }

    /** The source and target dimensions of the combined mappings, by id. */
    public static class MultiDimRelationPair {
        private final Map<Long, MappedDimItem> sourceDimMap = new LinkedHashMap<>();
        private final Map<Long, MappedDimItem> targetDimMap = new LinkedHashMap<>();

        public Map<Long, MappedDimItem> getSourceDimMap() {
            return sourceDimMap;
        }

        public Map<Long, MappedDimItem> getTargetDimMap() {
            return targetDimMap;
        }
    }
}
