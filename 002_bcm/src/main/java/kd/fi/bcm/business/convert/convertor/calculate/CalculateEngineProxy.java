package kd.fi.bcm.business.convert.convertor.calculate;

/**
 * Stands in front of a conversion calculate engine, so a convertor can change how an expression is
 * evaluated.
 */
public abstract class CalculateEngineProxy {

    /**
     * Subclasses evaluate through this engine after changing the expression or its result.
     */
    protected final CalculateEngine engine;

    protected CalculateEngineProxy(CalculateEngine engine) {
        this.engine = engine;
    }

    public abstract Object calculate(String express);
}
