package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * A special investment expression that resolves holder and investee placeholders.
 */
public class Inv_SpecExprFormula extends Formula {

    public Inv_SpecExprFormula() {
        // The default name; the other constructor passes its name on to Formula.
        this("Inv_SpecExpr");
    }

    public Inv_SpecExprFormula(String name) {
        super(name);
    }
}
