package kd.fi.bcm.business.integration.mapping;

import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;

/**
 * How one product (source) maps onto another (target): the target dimensions filled one to one
 * from a source dimension ({target, source} pairs), the order the mapping is shown in, and the
 * services that run a scheme between them.
 */
abstract class MappingProperty {

    private final Class<? extends IProduct> source;
    private final Class<? extends IProduct> target;
    /**
     * Starts empty, not null, so a subclass without one-to-one pairs sets nothing; each row is
     * {target, source}.
     */
    protected String[][] onemappings = new String[0][];
    /**
     * The mapping's place in the shown order; 0 unless a subclass sets it.
     */
    protected int seq;

    protected MappingProperty(Class<? extends IProduct> source, Class<? extends IProduct> target) {
        this.source = source;
        this.target = target;
    }

    /** The services that run a scheme of the context, in the order they run. */
    public abstract List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext);
}
