package kd.fi.bcm.spread.domain;

/**
 * The page dimensions of a view: one member each, chosen per page.
 */
public class PageDimDomain extends AbstractDimDomain {

    /**
     * Adds no state. Only the type marks these as page dimensions.
     */
    private static final long serialVersionUID = 1L;
}
