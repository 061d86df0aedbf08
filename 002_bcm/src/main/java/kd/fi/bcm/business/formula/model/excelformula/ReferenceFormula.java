package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * A single cell reference such as B3, valued from the calculation's external data provider.
 */
public class ReferenceFormula extends Formula {

    private String refName;

    public ReferenceFormula() {
        this("CELLREF");
    }

    public ReferenceFormula(String name) {
        super(name);
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    @Override
    public String toString() {
        // Prints as the reference name once set. Until then, it prints in the NAME(params) form.
        return refName == null ? super.toString() : refName;
    }
}
