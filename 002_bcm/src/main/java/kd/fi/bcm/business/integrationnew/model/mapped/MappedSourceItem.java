package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The source side of a mapping on one source dimension: the member(s) and the scope they are
 * compared with (MapScopeEnum: equals, include, range, like and their negations). A range or a
 * list spans several entries of the mapping, merged into one item in the order of their sequence;
 * the first member is the item's number. The priority orders mappings that match the same data
 * (999 marks an account that beats every other mapping).
 */
public class MappedSourceItem {

    private final long memberId;
    private final MappedDimItem mappedDim;
    private final int seq;
    private final int scope;
    private final boolean fromDefault;
    private final boolean fromInherit;
    private final List<String> numbers = new ArrayList<>(2);
    private final List<Integer> seqs = new ArrayList<>(2);
    /**
     * Not set by the constructor, so it is 0 until setPriority.
     */
    private int priority;

    public MappedSourceItem(long memberId, String number, MappedDimItem mappedDim, int seq, int scope, boolean fromDefault,
            boolean fromInherit) {
        this.memberId = memberId;
        this.mappedDim = mappedDim;
        this.seq = seq;
        this.scope = scope;
        this.fromDefault = fromDefault;
        this.fromInherit = fromInherit;
        numbers.add(number);
        seqs.add(seq);
    }

    /** Adds the members of another entry of the same mapping, keeping the order of the sequences. */
    public MappedSourceItem mergeSourceItem(MappedSourceItem other) {
        for (int i = 0; i < other.numbers.size(); i++) {
            int at = 0;
            // Each member goes after every entry with a lower or equal sequence, so ties keep the
            // earlier entry first. Seqs [1, 3] merged with [2] give [1, 2, 3].
            while (at < seqs.size() && seqs.get(at) <= other.seqs.get(i)) {
                at++;
            }
            // Numbers and sequences move together. The other item's scope, priority and flags are
            // not taken over.
            numbers.add(at, other.numbers.get(i));
            seqs.add(at, other.seqs.get(i));
        }
        return this;
    }

    public String getNumber() {
        // After merging in a lower sequence, the first number, and so the item's number, changes.
        return numbers.get(0);
    }

    public void setNumber(String number) {
        // Replaces the first member only; its sequence stays.
        numbers.set(0, number);
    }

    /** Every member of the item, in the order of their sequence. */
    public List<String> getNumbers() {
        // A read-only view, so later merges show through it.
        return Collections.unmodifiableList(numbers);
    }

    public MappedDimItem getMappedDim() {
        return mappedDim;
    }

    public int getScope() {
        return scope;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return mappedDim + ":" + numbers;
    }
}
