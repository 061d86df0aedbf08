/*
 * Carries only a name, "Pn" unless another is passed; everything else comes from the inherited
 * formula class.
 */
package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * An intercompany row number value.
 */
public class PnFormula extends Formula {

    public PnFormula() {
        this("Pn");
    }

    public PnFormula(String name) {
        super(name);
    }
}
