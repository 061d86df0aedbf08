package kd.fi.bcm.business.invest.model;

import kd.fi.bcm.business.innertrade.model.IntrAdjRow;

/**
 * 投资模板分录行: a row of an entry of an investment elimination template as exported and imported:
 * the members of an adjustment row plus its description and the extension fields its debit
 * (ruleexpr) and credit (ruleexprdept) amounts are taken from.
 */
public class InvSheetRow extends IntrAdjRow {

    private static final long serialVersionUID = 1L;

    /**
     * The row's description, under the field name as it stands.
     */
    private String descriction;
    /**
     * Number of the extension field the debit amount (ruleexpr) is taken from.
     */
    private String ruleExprNumber;
    /**
     * Number of the extension field the credit amount (ruleexprdept) is taken from.
     */
    private String ruleExprDeptNumber;

    public String getDescriction() {
        return descriction;
    }

    public void setDescriction(String descriction) {
        this.descriction = descriction;
    }

    public String getRuleExprNumber() {
        return ruleExprNumber;
    }

    public void setRuleExprNumber(String ruleExprNumber) {
        this.ruleExprNumber = ruleExprNumber;
    }

    public String getRuleExprDeptNumber() {
        return ruleExprDeptNumber;
    }

    public void setRuleExprDeptNumber(String ruleExprDeptNumber) {
        this.ruleExprDeptNumber = ruleExprDeptNumber;
    }
}
