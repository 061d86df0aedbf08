package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * The balance check of one group of adjustment rows (a group number, or an organisation): the sums
 * of the debit and credit amounts added row by row, the rows of the group, and in debug mode the
 * terms each sum was made of. A group is balanced when its dimensions were complete and the
 * absolute difference of the sums is within the model's tolerance.
 *
 * @param <T> the row handle: a sheet row index or a detail row
 */
public class AdjustBalanceCheckModel<T> {

    private final String groupKey;
    /**
     * Both sums start at zero, so an empty group is balanced when its dimensions are complete.
     */
    private BigDecimal debitSum = BigDecimal.ZERO;
    private BigDecimal creditSum = BigDecimal.ZERO;
    /** false when a balance dimension of some row could not be resolved */
    private boolean defualtBalance = true;
    private final List<T> rows = new ArrayList<>(16);
    private final List<String> debitFormulas = new ArrayList<>(4);
    private final List<String> creditFormulas = new ArrayList<>(4);

    public AdjustBalanceCheckModel(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getGroupKey() {
        return groupKey;
    }

    /**
     * Adds one row's debit amount to the sum; null adds nothing.
     */
    public void setDebitSum(BigDecimal debit) {
        if (debit != null) {
            debitSum = debitSum.add(debit);
        }
    }

    /**
     * Adds one row's credit amount to the sum; null adds nothing.
     */
    public void setCreditSum(BigDecimal credit) {
        if (credit != null) {
            creditSum = creditSum.add(credit);
        }
    }

    public BigDecimal getDebitSum() {
        return debitSum;
    }

    public BigDecimal getCreditSum() {
        return creditSum;
    }

    /**
     * |debit - credit| as plain text, e.g. "0.5".
     */
    public String getDebitSubCreditWithAbs() {
        return debitSum.subtract(creditSum).abs().stripTrailingZeros().toPlainString();
    }

    public boolean isDefualtBalance() {
        return defualtBalance;
    }

    public void setDefualtBalance(boolean defualtBalance) {
        this.defualtBalance = defualtBalance;
    }

    public boolean isDataBalance(BigDecimal tolerance) {
        // A null tolerance requires an exact balance.
        BigDecimal limit = tolerance == null ? BigDecimal.ZERO : tolerance;
        // Incomplete dimensions fail the check whatever the sums; the tolerance is inclusive, e.g.
        // a difference of 0.01 with tolerance 0.01 passes.
        return defualtBalance && debitSum.subtract(creditSum).abs().compareTo(limit) <= 0;
    }

    public List<T> getRows() {
        return rows;
    }

    public void addDebitFormula(String formula) {
        debitFormulas.add(formula);
    }

    public void addCreditFormula(String formula) {
        creditFormulas.add(formula);
    }

    /**
     * The terms of the sums, e.g. "借方：100+[ChangeType@C1=-1]*20；贷方：120", empty when none were
     * collected.
     */
    public String getComputeFormula() {
        // Empty when no terms were recorded on either side.
        if (debitFormulas.isEmpty() && creditFormulas.isEmpty()) {
            return "";
        }
        // Each side's terms are joined by "+", e.g. 100 and 20 give "100+20"; a side without terms
        // shows as empty text.
        return String.format(ResManager.loadKDString("借方：%1$s；贷方：%2$s", "AdjustBalanceCheckModel_0", "fi-bcm-business", new Object[0]),
                String.join("+", debitFormulas), String.join("+", creditFormulas));
    }
}
