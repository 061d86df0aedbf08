package kd.fi.bcm.business.formula.model.chk;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * A column sum of extension data, its first parameter the serialized condition model.
 */
public class XFormula extends Formula {

    /**
     * The name matches the FormulaEnum constant that newFormula passes.
     */
    public XFormula() {
        this("X");
    }

    public XFormula(String name) {
        super(name);
    }
}
