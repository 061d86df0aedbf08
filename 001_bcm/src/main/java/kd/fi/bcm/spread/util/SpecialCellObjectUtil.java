package kd.fi.bcm.spread.util;

import java.util.List;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Reads the special objects a header cell of a floating line keeps.
 */
public class SpecialCellObjectUtil {

    /** The user-object key of the members of the line's hidden dimensions. */
    public static final String HIDE_MEMBERS = "hidemembers";

    private SpecialCellObjectUtil() {
    }

    /** The members of the hidden dimensions of the cell's floating line; null when none. */
    @SuppressWarnings("unchecked")
    public static List<IDimMember> getHideMembers(Cell cell) {
        // Unchecked cast. A value stored under this key that is not a list of IDimMember fails
        // only where its elements are used.
        return (List<IDimMember>) cell.getUserObject(HIDE_MEMBERS);
    }
}
