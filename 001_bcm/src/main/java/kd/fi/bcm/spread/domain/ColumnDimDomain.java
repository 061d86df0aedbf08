package kd.fi.bcm.spread.domain;

/**
 * The column dimensions of an area.
 */
public class ColumnDimDomain extends AbstractDimDomain {

    /**
     * Adds no state. Only the type marks these as column dimensions.
     */
    private static final long serialVersionUID = 1L;
}
