package kd.fi.bcm.business.formula.model.adjust;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * The sum of adjustment entries matching its "dimension.member" parameters; also the model of Bn.
 */
public class ADJFormula extends Formula {

    public ADJFormula() {
        this("ADJ");
    }

    /**
     * Bn builds this with the name "Bn", so getName tells the two apart.
     */
    public ADJFormula(String name) {
        super(name);
    }
}
