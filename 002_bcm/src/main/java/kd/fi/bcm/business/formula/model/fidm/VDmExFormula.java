package kd.fi.bcm.business.formula.model.fidm;

import java.util.Map;

/**
 * VDMEX(model, extension data model, "short.member,..." dimensions, fields): the value of the
 * first field over the extension data rows of the dimensions (summed for numbers).
 */
public class VDmExFormula extends FidmExtCommonFormula {

    public VDmExFormula() {
        this("VDmEx");
    }

    public VDmExFormula(String name) {
        super(name);
    }

    /**
     * The key the formula's value is kept under in a result: the formula's text.
     */
    public String getKey() {
        // The result map must use this same text as its key, so changing toString changes which
        // entry fillResult finds.
        return toString();
    }

    /**
     * Fills the value kept under the formula's key.
     */
    public void fillResult(Map<String, Object> result) {
        // A key that is not in the result sets the value to null.
        setValue(result.get(getKey()));
    }
}
