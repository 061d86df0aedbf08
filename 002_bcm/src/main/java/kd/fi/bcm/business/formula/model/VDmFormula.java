package kd.fi.bcm.business.formula.model;

/**
 * A value of another model's cube, parameters "dimension.member".
 */
public class VDmFormula extends Formula {

    /**
     * Its FormulaEnum constant has no calculation class, so the factory cannot calculate it.
     */
    public VDmFormula() {
        this("VDm");
    }

    public VDmFormula(String name) {
        super(name);
    }
}
