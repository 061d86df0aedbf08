package kd.fi.bcm.business.integration.mapping;

/**
 * The two products of an integration scheme: the one data is read from and the one it goes to.
 */
class MappingContext {

    private final IProduct source;
    private final IProduct target;

    /**
     * Both products are fixed here; nothing checks them for null.
     */
    MappingContext(IProduct source, IProduct target) {
        this.source = source;
        this.target = target;
    }

    public IProduct getSource() {
        return source;
    }
}
