/*
 * Carries only a name, "Mf" unless another is passed; everything else comes from the inherited
 * formula class.
 */
package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * An intercompany merge field value.
 */
public class MfFormula extends Formula {

    public MfFormula() {
        this("Mf");
    }

    public MfFormula(String name) {
        super(name);
    }
}
