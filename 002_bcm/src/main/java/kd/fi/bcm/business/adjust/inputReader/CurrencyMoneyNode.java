package kd.fi.bcm.business.adjust.inputReader;

import java.math.BigDecimal;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The amounts of one currency on an adjustment detail row as entered: debit, credit, the signed
 * sum (debit positive, credit negative), the rate to this currency and the account the amounts
 * are booked on. It remembers whether the user changed it.
 */
public class CurrencyMoneyNode {

    private final String currencyNumber;
    private String accNum;
    private BigDecimal debit;
    private BigDecimal credit;
    private BigDecimal summoney;
    private BigDecimal rate;
    private boolean changed;

    public CurrencyMoneyNode(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public String getAccNum() {
        return accNum;
    }

    public void setAccNum(String accNum) {
        this.accNum = accNum;
    }

    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public BigDecimal getSummoney() {
        return summoney;
    }

    public void setSummoney(BigDecimal summoney) {
        this.summoney = summoney;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    /**
     * Whether the user entered or edited the amounts of this currency.
     */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Whether the account is a debit-direction account (drcrdirect "1"); an account that is not
     * found counts as credit direction.
     */
    public boolean isDebitDirect(long modelId) {
        if (accNum == null) {
            return false;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "Account", accNum);
        return node != null && node != IDNumberTreeNode.NotFoundTreeNode && "1".equals(String.valueOf((Object) node.getProperty("drcrdirect")));
    }
}
