package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * An investment share amount or ratio; also the model of GetInvAct and GetInvPer.
 */
public class InvShareFormula extends Formula {

    public InvShareFormula() {
        // The default name; the other constructor passes its name on to Formula.
        this("InvShare");
    }

    public InvShareFormula(String name) {
        super(name);
    }
}
