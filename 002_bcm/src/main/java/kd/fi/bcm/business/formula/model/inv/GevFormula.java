package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * A field of another model's data row, parameter "model@field".
 */
public class GevFormula extends Formula {

    public GevFormula() {
        // The default name; the other constructor passes its name on to Formula.
        this("Gev");
    }

    public GevFormula(String name) {
        super(name);
    }
}
