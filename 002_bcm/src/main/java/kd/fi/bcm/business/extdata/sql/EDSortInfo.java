package kd.fi.bcm.business.extdata.sql;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The order of an extension data query: columns (dimension or field numbers) with ascending or
 * descending order, in the order added.
 */
public class EDSortInfo {

    /**
     * A LinkedHashMap keeps the columns in the order they were added, and that is the sort order.
     * Putting a column again changes its direction but keeps its first place.
     */
    private final Map<String, Boolean> sorts = new LinkedHashMap<>(4);

    /**
     * Column to true for ascending.
     */
    public Map<String, Boolean> getSorts() {
        return sorts;
    }
}
