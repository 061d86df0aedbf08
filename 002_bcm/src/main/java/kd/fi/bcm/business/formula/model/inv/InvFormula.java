package kd.fi.bcm.business.formula.model.inv;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * An investment change amount: parameters investee, account, change type, currency, date mode (1
 * the period, 2 year start to period end, 3 up to period end, else custom), start date, end date.
 * The matching change rows are added up and the sum is filled back.
 */
public class InvFormula extends Formula {

    private String currency;
    private Date startDate;
    private Date endDate;
    /**
     * Starts at zero, so a formula with no amounts added fills back 0.
     */
    private BigDecimal sum = BigDecimal.ZERO;

    public InvFormula() {
        this("Inv");
    }

    public InvFormula(String name) {
        super(name);
    }

    public String getInvesteeCompany() {
        // Null rather than an index error when there are no parameters.
        return getParamList().isEmpty() ? null : getParamList().get(0).toString();
    }

    /**
     * The currency set on the formula, else its fourth parameter.
     */
    public String getCurrency() {
        if (currency != null) {
            return currency;
        }
        // Null when there are fewer than four parameters.
        return getParamList().size() > 3 ? getParamList().get(3).toString() : null;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * investee#account#changetype#, the key the change rows are matched by.
     */
    public String getKey() {
        // Needs at least three parameters, else get throws IndexOutOfBoundsException. For example,
        // A, 1001, 10 gives "A#1001#10#", with the trailing "#" kept.
        return getParamList().get(0).toString() + '#' + getParamList().get(1).toString() + '#'
                + getParamList().get(2).toString() + '#';
    }

    public void add(BigDecimal amount) {
        // A null amount is skipped and leaves the sum unchanged.
        if (amount != null) {
            sum = sum.add(amount);
        }
    }

    /**
     * Fills back the sum of the amounts added.
     */
    public void fillBack() {
        fillBack(sum);
    }
}
