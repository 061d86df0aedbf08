package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.spread.formula.util.AreaReference;

/**
 * A cell area such as A1:B3; its value is the list of the area's cell values.
 */
public class AreaRefFormula extends Formula {

    private AreaReference areaRef;

    public AreaRefFormula() {
        this("AreaRef");
    }

    public AreaRefFormula(String name) {
        super(name);
    }

    public AreaReference getAreaRef() {
        return areaRef;
    }

    public void setAreaRef(AreaReference areaRef) {
        this.areaRef = areaRef;
    }

    @Override
    public String toString() {
        // Prints as the area reference once one is set. Before that, it prints in Formula's
        // NAME(params) form.
        return areaRef == null ? super.toString() : areaRef.toString();
    }
}
