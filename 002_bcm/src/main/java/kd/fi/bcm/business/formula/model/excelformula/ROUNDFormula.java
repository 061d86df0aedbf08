/*
 * Declares ROUND as a spreadsheet function; the no-argument constructor passes the name "ROUND".
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * ROUND(value, digits), rounding half up.
 */
public class ROUNDFormula extends ExcelFormula {

    public ROUNDFormula() {
        this("ROUND");
    }

    public ROUNDFormula(String name) {
        super(name);
    }
}
