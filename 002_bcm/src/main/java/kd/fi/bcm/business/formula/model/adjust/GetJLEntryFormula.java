package kd.fi.bcm.business.formula.model.adjust;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * An adjustment entry amount: parameters org, entry filter and "dimension.member" list.
 */
public class GetJLEntryFormula extends Formula {

    /**
     * The default name matches the FormulaEnum constant that newFormula passes.
     */
    public GetJLEntryFormula() {
        this("GetJLEntry");
    }

    public GetJLEntryFormula(String name) {
        super(name);
    }
}
