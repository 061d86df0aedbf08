package kd.fi.bcm.business.formula.model;

/**
 * A cube value: V("A.1001","P.Rpt",...) with "dimension.member" parameters; dimensions not given come from the context.
 */
public class VFormula extends Formula {

    /**
     * The name matches the FormulaEnum constant that newFormula passes.
     */
    public VFormula() {
        this("V");
    }

    public VFormula(String name) {
        super(name);
    }
}
