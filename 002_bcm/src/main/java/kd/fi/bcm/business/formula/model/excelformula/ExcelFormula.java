package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * A spreadsheet function (SUM, ABS, MAX, MIN, AVERAGE, LEN...) over values.
 */
public class ExcelFormula extends Formula {

    /**
     * There is no default name: the given name decides which function this is.
     */
    public ExcelFormula(String name) {
        super(name);
    }
}
