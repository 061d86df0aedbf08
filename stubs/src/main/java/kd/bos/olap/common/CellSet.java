// Stand-in for the host platform's OLAP cell set: measure values by member combination over fixed
// dimensions, either read from the cube or built to be saved (a null value then clears the cell).
package kd.bos.olap.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

public class CellSet {

    private final String[] dimensions;

    private final String[] measures;

    private boolean fromQuery = true;

    private final LinkedHashMap<MembersKey, Object[]> cells = new LinkedHashMap<>();

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions.clone();
        this.measures = measures.clone();
    }

    public String[] getDimensions() {
        return dimensions.clone();
    }

    public String[] getMeasures() {
        return measures.clone();
    }

    public boolean isFromQuery() {
        return fromQuery;
    }

    /** False for a cell set built by the program to be saved. */
    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    /** Sets one measure of the cell whose members (in dimension order) are given. */
    public void set(String[] members, String measure, Object value) {
        if (members.length != dimensions.length) {
            throw new IllegalArgumentException(String.format("%d members given for the %d dimensions %s",
                    members.length, dimensions.length, Arrays.toString(dimensions)));
        }
        cells.computeIfAbsent(new MembersKey(members), k -> new Object[measures.length])[measureIndex(measure)] = value;
    }

    /** The measure of a cell; null when the cell set holds none. */
    public Object get(String[] members, String measure) {
        Object[] values = cells.get(new MembersKey(members));
        return values == null ? null : values[measureIndex(measure)];
    }

    /** The number of member combinations held. */
    public int getCount() {
        return cells.size();
    }

    /**
     * The cells with their value of one measure (null values included), in the order they were set;
     * remove() drops the cell from the set. No entries for a measure the set does not hold.
     */
    public Iterator<Pair<MembersKey, Object>> getMutableMetricEntries(String measure) {
        if (Arrays.stream(measures).noneMatch(m -> m.equalsIgnoreCase(measure))) {
            return Collections.emptyIterator();
        }
        int index = measureIndex(measure);
        Iterator<Map.Entry<MembersKey, Object[]>> it = cells.entrySet().iterator();
        return new Iterator<Pair<MembersKey, Object>>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Pair<MembersKey, Object> next() {
                Map.Entry<MembersKey, Object[]> e = it.next();
                return new Pair<>(e.getKey(), e.getValue()[index]);
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }

    private int measureIndex(String measure) {
        for (int i = 0; i < measures.length; i++) {
            if (measures[i].equalsIgnoreCase(measure)) {
                return i;
            }
        }
        throw new IllegalArgumentException(String.format("Measure %s is not one of %s", measure, Arrays.toString(measures)));
    }
}
