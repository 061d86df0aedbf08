package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Helpers of adjustment operations.
 */
public class AdjustOperationUtils {

    private AdjustOperationUtils() {
    }

    /** The net amount of a line: debit less credit, a missing side counting 0. */
    public static BigDecimal handleSummoney(BigDecimal debit, BigDecimal credit) {
        // A missing side counts as zero. Debit 100 with credit null gives 100, debit null with
        // credit 30 gives -30, and both null give 0.
        BigDecimal d = debit == null ? BigDecimal.ZERO : debit;
        BigDecimal c = credit == null ? BigDecimal.ZERO : credit;
        // subtract keeps the larger scale, so 100.00 less 30 gives 70.00.
        return d.subtract(c);
    }

    /**
     * A copy of the object with copies of its entry rows (references are shared). Either copy is a
     * new object to be saved: it and its rows have no ids (the adjustments save plain copies of
     * rows beside their originals, e.g. a row's copies in further currencies). An ORM copy takes
     * the stored properties, a plain copy all of them; here every property is stored.
     */
    public static DynamicObject copyDynamicObject(DynamicObject source, boolean isOrmCopy) {
        if (source == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            Object v = e.getValue();
            // Only the key named exactly "id" is skipped. Every other reference keeps its value,
            // so saving the copy inserts a new object instead of overwriting the source.
            if ("id".equals(e.getKey())) {
                continue;
            }
            // Entry collections are copied row by row and recursively, so nested entries also lose
            // their ids. Any other value, including a referenced object, is shared with the
            // source.
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                // The new collection belongs to the copy, and each row's parent is reset to it.
                // Without this the copied rows would stay attached to the source.
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    DynamicObject rowCopy = copyDynamicObject(row, isOrmCopy);
                    rowCopy.setParent(copy);
                    copies.add(rowCopy);
                }
                copy.values().put(e.getKey(), copies);
            } else {
                copy.values().put(e.getKey(), v);
            }
        }
        return copy;
    }
}
