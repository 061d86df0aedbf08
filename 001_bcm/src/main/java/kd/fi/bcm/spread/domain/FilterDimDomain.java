package kd.fi.bcm.spread.domain;

/**
 * The filter dimensions of a view.
 */
public class FilterDimDomain extends AbstractDimDomain {

    /**
     * Adds no state. Only the type marks these as filter dimensions.
     */
    private static final long serialVersionUID = 1L;
}
