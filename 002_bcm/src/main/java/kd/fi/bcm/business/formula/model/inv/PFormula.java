package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * An investment parameter whose value is set by the sheet.
 */
public class PFormula extends Formula {

    public PFormula() {
        // The default name; the other constructor passes its name on to Formula.
        this("P");
    }

    public PFormula(String name) {
        super(name);
    }
}
