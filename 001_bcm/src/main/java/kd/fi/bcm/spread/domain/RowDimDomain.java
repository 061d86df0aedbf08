package kd.fi.bcm.spread.domain;

/**
 * The row dimensions of an area.
 */
public class RowDimDomain extends AbstractDimDomain {

    /**
     * Adds no state. Only the type marks these as row dimensions.
     */
    private static final long serialVersionUID = 1L;
}
