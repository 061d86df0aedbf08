package kd.fi.bcm.business.invest.sheet.formula;

/**
 * 投资计算行: the cell of an investment sheet whose formula is being floated or resolved, with the
 * shareholding relation of its line (holder and invested company, relation type and its
 * category), the float offset of the cell from the head cell and the state flags the formula
 * handlers set while walking the formula.
 */
public class InvCalcLine {

    /** 持股公司编码 */
    public String holder;

    /** 被投资公司编码 */
    public String invest;

    /**
     * The ids sit beside the numbers but are set separately. Setting holder leaves holderId
     * unchanged.
     */
    private Long holderId;
    private Long investId;
    private String relationType;
    private String catalog;

    /**
     * The cell currently being floated or resolved.
     */
    private int row;
    private int col;
    /** distance of the current cell from the head cell of its float range */
    private int offset;

    private String ruleExpr;

    /** period the V formulas of a P expansion read */
    private String lastPeriod4V;
    /** period the ESP formulas of a P expansion read */
    private String laspPeriod4Esp;

    /** whether the formula of the cell refers to cells relative to it (set by the handlers) */
    private boolean hasRelativeCell;
    private boolean hasInvParseErr;
    private boolean forceWalkPass;
    private boolean hasPFormulaCell;

    /**
     * The holder field is public, so this getter and direct access see the same value.
     */
    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getInvest() {
        return invest;
    }

    public void setInvest(String invest) {
        this.invest = invest;
    }

    public Long getHolderId() {
        return holderId;
    }

    public void setHolderId(Long holderId) {
        this.holderId = holderId;
    }

    public Long getInvestId() {
        return investId;
    }

    public void setInvestId(Long investId) {
        this.investId = investId;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getOffset() {
        return offset;
    }

    /** The next cell of the float range lies one step further from the head cell. */
    public void incrementOffset() {
        // After resetOffSet and two increments the offset is 2, the third cell of the range.
        offset++;
    }

    /** A new float range starts at its head cell again. */
    public void resetOffSet() {
        offset = 0;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }

    public String getLastPeriod4V() {
        return lastPeriod4V;
    }

    public void setLastPeriod4V(String lastPeriod4V) {
        this.lastPeriod4V = lastPeriod4V;
    }

    public String getLaspPeriod4Esp() {
        return laspPeriod4Esp;
    }

    public void setLaspPeriod4Esp(String laspPeriod4Esp) {
        this.laspPeriod4Esp = laspPeriod4Esp;
    }

    public void setHasRelativeCell(boolean hasRelativeCell) {
        this.hasRelativeCell = hasRelativeCell;
    }

    public boolean isHasInvParseErr() {
        return hasInvParseErr;
    }

    public void setHasInvParseErr(boolean hasInvParseErr) {
        this.hasInvParseErr = hasInvParseErr;
    }

    public boolean isForceWalkPass() {
        return forceWalkPass;
    }

    public void setForceWalkPass(boolean forceWalkPass) {
        this.forceWalkPass = forceWalkPass;
    }

    public boolean isHasPFormulaCell() {
        return hasPFormulaCell;
    }

    public void setHasPFormulaCell(boolean hasPFormulaCell) {
        this.hasPFormulaCell = hasPFormulaCell;
    }
}
