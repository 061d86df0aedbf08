package kd.fi.bcm.business.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A data collection formula of a report template cell: its text and parameters, where it sits
 * (template, cell, row/column dimensions and members, float area), its result, and the message of a
 * failure.
 */
public abstract class AbstractFormula {

    /**
     * getClass() makes the log carry the concrete formula class, not AbstractFormula.
     */
    protected Log log = LogFactory.getLog(getClass());

    protected String formulaStr;
    protected String msg;
    protected Map<String, Object> params = new HashMap<>(16);
    protected Object result;
    protected Exception exception;
    private long templeId;
    private int cellID;
    private String orgMemberNum;
    private long orgMemberId;
    private String floatarea;
    /**
     * Both arrays start empty, and their setters turn null into empty, so they can be looped over
     * without a null check. The index of one matches the index of the other.
     */
    private String[] rowcols = new String[0];
    private String[] rowcolMemNum = new String[0];
    /**
     * -1 means not set. Any other value is kept as given.
     */
    private int autoConvent = -1;

    /**
     * Only the text is set here; where the formula sits comes through the setters.
     */
    protected AbstractFormula(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    /**
     * Fetches the formula's value into the result (a failure goes to the message).
     */
    public abstract void excute(Long modelId);

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The context parameters of the formula (org, year, period, currency...).
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // Null becomes a new empty map. A given map is kept by reference, so later changes by the
        // caller show up here.
        this.params = params == null ? new HashMap<>(16) : params;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public long getTempleId() {
        return templeId;
    }

    public void setTempleId(long templeId) {
        this.templeId = templeId;
    }

    public int getCellID() {
        return cellID;
    }

    public void setCellID(int cellID) {
        this.cellID = cellID;
    }

    public String getOrgMemberNum() {
        return orgMemberNum;
    }

    public void setOrgMemberNum(String orgMemberNum) {
        this.orgMemberNum = orgMemberNum;
    }

    public long getOrgMemberId() {
        return orgMemberId;
    }

    public void setOrgMemberId(long orgMemberId) {
        this.orgMemberId = orgMemberId;
    }

    public String getFloatarea() {
        return floatarea;
    }

    public void setFloatarea(String floatarea) {
        this.floatarea = floatarea;
    }

    /**
     * The row and column dimensions of the cell, in the order of {@link #getRowcolMemNum()}.
     */
    public String[] getRowcols() {
        return rowcols;
    }

    public void setRowcols(String[] rowcols) {
        this.rowcols = rowcols == null ? new String[0] : rowcols;
    }

    /**
     * The cell's member of each row/column dimension ("@" for a dimension that floats).
     */
    public String[] getRowcolMemNum() {
        return rowcolMemNum;
    }

    public void setRowcolMemNum(String[] rowcolMemNum) {
        this.rowcolMemNum = rowcolMemNum == null ? new String[0] : rowcolMemNum;
    }

    /**
     * How the my-company dimension is converted for the cell; -1 when not set.
     */
    public int getAutoConvent() {
        return autoConvent;
    }

    public void setAutoConvent(int autoConvent) {
        this.autoConvent = autoConvent;
    }

    @Override
    public String toString() {
        // The formula text as given, which may be null.
        return formulaStr;
    }
}
