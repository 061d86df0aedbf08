package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * A dynamic stock ratio: parameters change type, fetch type, scenario, year, period, shareholder,
 * investee.
 */
public class DEspFormula extends Formula {

    public DEspFormula() {
        this("DEsp");
    }

    public DEspFormula(String name) {
        super(name);
    }

    /**
     * The parameters joined by "#", the key the calculation stores the ratios under.
     */
    public String getKey() {
        // The key follows the parameters' order, so formulas with equal parameters share one key,
        // e.g. "1#2#S#FY2023#M12#A#B".
        return InvFormulaKeys.join(getParamList());
    }
}
