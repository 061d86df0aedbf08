package kd.fi.bcm.spread.datacollect;

/**
 * A failure of a cell formula in a sheet calculation: the cell (A1 position), its formula, the
 * message and the cell id.
 */
public class ErrorMsg {

    /**
     * All fields are final and set only in the constructor; there are no setters.
     */
    private final String axis;
    private final String formula;
    private final String msg;
    private final int cellid;

    public ErrorMsg(String axis, String formula, String msg, int cellid) {
        this.axis = axis;
        this.formula = formula;
        this.msg = msg;
        this.cellid = cellid;
    }

    public String getFormula() {
        return formula;
    }

    public String getError() {
        return msg;
    }

    public int getCellid() {
        return cellid;
    }

    /** The cell as the log shows it: its position. */
    public String getDims() {
        return axis;
    }
}
