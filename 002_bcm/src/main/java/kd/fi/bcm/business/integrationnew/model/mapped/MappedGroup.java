package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The rows of one mapping of an integration scheme (or rows grouped to be fetched together), in
 * their order.
 */
public class MappedGroup implements Iterable<MappedRow> {

    private final List<MappedRow> rows = new ArrayList<>();

    public MappedGroup addMappedRow(MappedRow row) {
        rows.add(row);
        return this;
    }

    public int rowSize() {
        return rows.size();
    }

    @Override
    public Iterator<MappedRow> iterator() {
        // Iterates the live list. Adding a row while iterating throws
        // ConcurrentModificationException.
        return rows.iterator();
    }
}
