package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * An intercompany report row's value, from the row data of the calculation context.
 */
public class DvbFormula extends Formula {

    public DvbFormula() {
        // The default name; the other constructor passes its name on to Formula.
        this("Dvb");
    }

    public DvbFormula(String name) {
        super(name);
    }
}
