package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * A field of the previous-period merge row, parameter "x@field".
 */
public class LyvFormula extends Formula {

    public LyvFormula() {
        // The default name; the other constructor passes its name on to Formula.
        this("Lyv");
    }

    public LyvFormula(String name) {
        super(name);
    }
}
