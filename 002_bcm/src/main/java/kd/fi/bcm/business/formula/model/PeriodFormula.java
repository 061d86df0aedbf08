/*
 * Holds the cell's month and the report's month as plain strings beside the inherited name; the
 * no-argument constructor passes the name "Period".
 */
package kd.fi.bcm.business.formula.model;

/**
 * A period value relative to the cell's month and the report's month.
 */
public class PeriodFormula extends Formula {

    /**
     * Both months stay null until set, and nothing here checks their format.
     */
    private String cellMonth;
    private String rptMonth;

    public PeriodFormula() {
        this("Period");
    }

    public PeriodFormula(String name) {
        super(name);
    }

    public String getCellMonth() {
        return cellMonth;
    }

    public void setCellMonth(String cellMonth) {
        this.cellMonth = cellMonth;
    }

    public String getRptMonth() {
        return rptMonth;
    }

    public void setRptMonth(String rptMonth) {
        this.rptMonth = rptMonth;
    }
}
