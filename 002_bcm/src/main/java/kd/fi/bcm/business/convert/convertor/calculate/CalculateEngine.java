package kd.fi.bcm.business.convert.convertor.calculate;

import java.util.function.Function;

import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.model.value.Value;

/**
 * Evaluates conversion expressions (factor names joined by operators) on the formula engine, each
 * factor's value given by the factor provider.
 */
public class CalculateEngine {

    private final FelCalculateEngine engine;

    private CalculateEngine(Function<String, Object> factorProvider) {
        // The provider is asked once per factor name the formula engine reads. Its answer is
        // wrapped as a formula value.
        this.engine = FelCalculateEngine.engine(name -> new Value(factorProvider.apply(name)));
    }

    public static CalculateEngine engine(Function<String, Object> factorProvider) {
        return new CalculateEngine(factorProvider);
    }

    /**
     * The value of the expression, or the exception that stopped it.
     */
    public Object calculate(String express) {
        return engine.calculate(express);
    }
}
