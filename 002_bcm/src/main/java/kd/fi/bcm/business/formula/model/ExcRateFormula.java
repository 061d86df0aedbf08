package kd.fi.bcm.business.formula.model;

/**
 * An exchange rate of the context's org and currencies.
 */
public class ExcRateFormula extends Formula {

    /**
     * The name matches the FormulaEnum constant that newFormula passes.
     */
    public ExcRateFormula() {
        this("ExcRate");
    }

    public ExcRateFormula(String name) {
        super(name);
    }
}
