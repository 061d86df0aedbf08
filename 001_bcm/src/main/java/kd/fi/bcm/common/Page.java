package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a search result: the page number, the page size, the total count and the records.
 */
public class Page<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int page;
    private final int pageSize;
    private final long total;
    /**
     * Starts as an empty list, so getRecords returns no null unless setRecords is given one.
     */
    private List<T> records = new ArrayList<>(0);

    public Page(int page, int pageSize, long total) {
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public long getTotal() {
        return total;
    }

    public List<T> getRecords() {
        return records;
    }

    public void setRecords(List<T> records) {
        // The list is kept as given, not copied, so later changes to it show through getRecords.
        this.records = records;
    }
}
