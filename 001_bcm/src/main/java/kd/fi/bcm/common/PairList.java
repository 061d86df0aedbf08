package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of pairs, filled by chained {@link #addPair} calls.
 */
public class PairList<P1, P2> implements Iterable<Pair<P1, P2>>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps insertion order, and keeps duplicates and null values.
     */
    private final List<Pair<P1, P2>> pairs = new ArrayList<>();

    /** A list holding the one pair given. */
    public static <P1, P2> PairList<P1, P2> newWithParam(P1 p1, P2 p2) {
        return new PairList<P1, P2>().addPair(p1, p2);
    }

    public PairList<P1, P2> addPair(P1 p1, P2 p2) {
        pairs.add(Pair.onePair(p1, p2));
        return this;
    }

    /**
     * Adds the given pair itself, even a null one, and getPair may then return null.
     */
    public PairList<P1, P2> add(Pair<P1, P2> pair) {
        pairs.add(pair);
        return this;
    }

    public Pair<P1, P2> getPair(int index) {
        // An index outside 0 to size()-1 throws IndexOutOfBoundsException.
        return pairs.get(index);
    }

    public void clear() {
        pairs.clear();
    }

    public int size() {
        return pairs.size();
    }

    public boolean isEmpty() {
        return pairs.isEmpty();
    }

    /** The backing list: changes to it change this list. */
    public List<Pair<P1, P2>> toList() {
        // Not a copy: adding or removing through the returned list changes this PairList as well.
        return pairs;
    }

    @Override
    public Iterator<Pair<P1, P2>> iterator() {
        // Adding to the list while iterating makes the iterator throw
        // ConcurrentModificationException.
        return pairs.iterator();
    }

    @Override
    public String toString() {
        return pairs.toString();
    }
}
