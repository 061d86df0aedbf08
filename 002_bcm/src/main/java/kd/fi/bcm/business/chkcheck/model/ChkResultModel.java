/*
 * Carries one formula's check from setup to outcome. The constructor fixes the setting, the
 * formulas and a normalized comparison. While the check is prepared, the process, the calculation
 * statuses and the full formulas are set. The left and right values are set once the pooled
 * expressions are evaluated. The pass and forcePass flags then hold the outcome that is written to
 * the report.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.express.ExpressStatus;

/**
 * One check formula (勾稽公式) of a setting checked for one process: its left and right formulas,
 * how they are compared, the expressions pooled for the calculation, and the outcome.
 */
public class ChkResultModel {

    /**
     * Together with the process, this id identifies the report of this check.
     */
    private final long setid;
    private final String lformula;
    private final String rformula;
    /** Comparison of left to right: =, <>, >, >=, <, <=. */
    private final String operator;
    /**
     * Never null and never negative once the constructor has run.
     */
    private final BigDecimal allowAmount;
    private final boolean text;
    private String process;
    private String currency;
    private String fulllformula;
    private String fullrformula;
    private ExpressStatus leftStatus;
    private ExpressStatus rightStatus;
    /**
     * Typed as Object because a result may be a number, a text or a Throwable when that side could
     * not be calculated.
     */
    private Object leftValue;
    private Object rightValue;
    /**
     * False until the left and right results are compared.
     */
    private boolean pass = false;
    /**
     * When true, the check is recorded as a forced pass whatever the comparison gives, though pass
     * still holds the compared outcome.
     */
    private boolean forcePass = false;

    public ChkResultModel(long setid, String lformula, String rformula, String operator, BigDecimal allowAmount, boolean text) {
        this.setid = setid;
        this.lformula = lformula;
        this.rformula = rformula;
        // A null or blank operator means "=". Otherwise surrounding spaces are dropped, so " >= "
        // becomes ">=".
        this.operator = operator == null || operator.trim().isEmpty() ? "=" : operator.trim();
        // A null allowance means no tolerance at all. A negative one is taken as its size, so -0.5
        // becomes 0.5 and the tolerance cannot turn against the comparison.
        this.allowAmount = allowAmount == null ? BigDecimal.ZERO : allowAmount.abs();
        this.text = text;
    }

    public long getSetid() {
        return setid;
    }

    public String getLformula() {
        return lformula;
    }

    public String getRformula() {
        return rformula;
    }

    public String getOperator() {
        return operator;
    }

    public BigDecimal getAllowAmount() {
        return allowAmount;
    }

    /** The formulas compare texts rather than amounts. */
    public boolean isText() {
        return text;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getFulllformula() {
        return fulllformula;
    }

    public void setFulllformula(String fulllformula) {
        this.fulllformula = fulllformula;
    }

    public String getFullrformula() {
        return fullrformula;
    }

    public void setFullrformula(String fullrformula) {
        this.fullrformula = fullrformula;
    }

    public ExpressStatus getLeftStatus() {
        return leftStatus;
    }

    public void setLeftStatus(ExpressStatus leftStatus) {
        this.leftStatus = leftStatus;
    }

    public ExpressStatus getRightStatus() {
        return rightStatus;
    }

    public void setRightStatus(ExpressStatus rightStatus) {
        this.rightStatus = rightStatus;
    }

    public Object getLeftValue() {
        return leftValue;
    }

    public void setLeftValue(Object leftValue) {
        this.leftValue = leftValue;
    }

    public Object getRightValue() {
        return rightValue;
    }

    public void setRightValue(Object rightValue) {
        this.rightValue = rightValue;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public boolean isForcePass() {
        return forcePass;
    }

    public void setForcePass(boolean forcePass) {
        this.forcePass = forcePass;
    }
}
