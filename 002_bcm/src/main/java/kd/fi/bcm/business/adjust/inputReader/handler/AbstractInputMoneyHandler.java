/*
 * Base for money handlers that normalizes a CurrencyMoneyNode once its sum is set. A zero or null
 * sum clears every amount field. Any other sum is rounded to the currency scale for the account
 * and placed on the debit side as is, or on the credit side negated.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;

public abstract class AbstractInputMoneyHandler implements IInputHandler<CurrencyMoneyNode> {

    private final AdjustOperationContext ctx;

    AbstractInputMoneyHandler(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    /**
     * 获取币别精度
     * @param accNum 科目编码
     * @param currencyNum 币别编码
     */
    protected int getCurrencyScale(String accNum, String currencyNum) {
        return CurrencyScaleHandler
                .getNewCurrencyScale(getCtx().getModelId(), getCtx().getScenariodNum(), currencyNum, accNum);
    }

    /**
     * 判断货币金额是否为0
     */
    protected boolean isZero(BigDecimal value) {
        // Null counts as zero, and compareTo makes 0.00 equal to 0, which equals would not.
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }

    /**
     * 处理货币金额
     * @param moneyNode 货币单位对象
     */
    protected CurrencyMoneyNode dealCurrencyMoneyNode(CurrencyMoneyNode moneyNode) {
        if (moneyNode != null) {
            // A zero sum sets rate, debit, credit and sum all to null.
            if (isZero(moneyNode.getSummoney())) {
                moneyNode.setRate(null);
                moneyNode.setDebit(null);
                moneyNode.setCredit(null);
                moneyNode.setSummoney(null);
            } else {
                int newScale = getCurrencyScale(moneyNode.getAccNum(), moneyNode.getCurrencyNumber());
                /*根据币别精度修正金额精度。*/
                BigDecimal newSummoney = moneyNode.getSummoney().setScale(newScale, RoundingMode.HALF_UP);
                moneyNode.setSummoney(newSummoney);
                // 根据科目方向类型对金额进行正负变换。
                boolean isDebit = moneyNode.isDebitDirect(getCtx().getModelId());
                // An existing nonzero debit or credit decides the side before the account
                // direction does, and its old value is replaced by the rounded sum. For example,
                // sum 12.345 at scale 2 becomes 12.35, stored as debit 12.35 or as credit -12.35.
                if (!isZero(moneyNode.getDebit())) {
                    moneyNode.setDebit(moneyNode.getSummoney());
                    moneyNode.setCredit(null);
                } else if (!isZero(moneyNode.getCredit())) {
                    moneyNode.setCredit(moneyNode.getSummoney().negate());
                    moneyNode.setDebit(null);
                } else {
                    // 借方进借方，贷方进贷方，借方类型和贷方类型。
                    if (isDebit) {
                        moneyNode.setDebit(moneyNode.getSummoney());
                        moneyNode.setCredit(null);
                    } else {
                        moneyNode.setCredit(moneyNode.getSummoney().negate());
                        moneyNode.setDebit(null);
                    }
                }

            }
        }
        return moneyNode;
    }
}
