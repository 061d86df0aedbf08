package kd.fi.bcm.spread.domain;

/**
 * The view-point dimensions of a view: fixed for the whole sheet.
 */
public class ViewPointDimDomain extends AbstractDimDomain {

    /**
     * Adds no state. Only the type marks these as view-point dimensions.
     */
    private static final long serialVersionUID = 1L;
}
