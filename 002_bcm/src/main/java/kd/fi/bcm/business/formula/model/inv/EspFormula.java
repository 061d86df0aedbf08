package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * An equity share scale: parameters relation type, holder type, scenario, year, period,
 * shareholder, investee.
 */
public class EspFormula extends Formula {

    public EspFormula() {
        this("Esp");
    }

    public EspFormula(String name) {
        super(name);
    }

    /**
     * The parameters joined by "#", the key the calculation stores the scales under.
     */
    public String getKey() {
        // The key follows the parameters' order, so formulas with equal parameters share one
        // stored scale.
        return InvFormulaKeys.join(getParamList());
    }
}
