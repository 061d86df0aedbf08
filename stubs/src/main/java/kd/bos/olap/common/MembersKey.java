// Stand-in for the host platform's OLAP cell-set key: the members of one cell, in the cell set's
// dimension order.
package kd.bos.olap.common;

import java.util.Arrays;

public final class MembersKey {

    private final String[] keys;

    public MembersKey(String[] keys) {
        this.keys = keys.clone();
    }

    /** The member of the dimension at that index. */
    public String getKey(int index) {
        return keys[index];
    }

    public int size() {
        return keys.length;
    }

    public String[] toArray() {
        return keys.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
