package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

/**
 * A sort of the rows of an extension-data area: the field, the direction and the priority among
 * the area's sorts (lower first).
 */
public class SortInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sortField;
    private boolean isAsc;
    /**
     * Lower priorities apply first. Equal priorities get no order here.
     */
    private int sortpriority;

    public SortInfo(String sortField, boolean isAsc, int sortpriority) {
        this.sortField = sortField;
        this.isAsc = isAsc;
        this.sortpriority = sortpriority;
    }

    public String getSortField() {
        return sortField;
    }

    public int getSortpriority() {
        return sortpriority;
    }
}
