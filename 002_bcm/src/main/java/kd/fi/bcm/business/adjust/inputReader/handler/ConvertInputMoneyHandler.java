/*
 * Resolves a conversion input. The pre-conversion amount is kept or derived back from an edited
 * converted amount, normalized, and multiplied by a rate for the default currency and for each
 * other currency. Rates come from AdjustConvertService when the node asks for automatic rates and
 * has none; a failure records an error on the node and leaves that amount empty. One convertPath
 * object is reused and cleared after each rate lookup.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertPathNode;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.cache.MemberReader;

public class ConvertInputMoneyHandler extends AbstractInputMoneyHandler {

    private final AdjustConvertService convertService;
    /**
     * Shared by every rate lookup; resolveNewRate clears it in finally so dimension values do not
     * carry over between calls.
     */
    private final AdjustConvertPathNode convertPath = new AdjustConvertPathNode();

    public ConvertInputMoneyHandler(AdjustOperationContext ctx) {
        super(ctx);
        convertService = new AdjustConvertService(getCtx().getModelId(),
                getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId());
    }

    @Override
    public ConvertMoneyNode resolveInputValue(Object input) {
        ConvertMoneyNode inputMoneyNode = (ConvertMoneyNode) input;
        if (inputMoneyNode != null) {
            CurrencyMoneyNode cvtBeforeNode = inputMoneyNode.getCvtBeforMoneyNode();
            // An unedited source amount is derived back from the first edited converted amount, so
            // an edit on either side drives the other amounts.
            if (!cvtBeforeNode.isChanged()) {
                cvtBeforeNode.setSummoney(resolveNewCvtBeforeSumMoney(inputMoneyNode));
            }
            // 处理折算前金额
            dealCurrencyMoneyNode(cvtBeforeNode);
            // 转换默认金额
            convert(inputMoneyNode, inputMoneyNode.getDefaultMoneyNode());
            // 转换其他币别金额
            for (CurrencyMoneyNode moneyNode : inputMoneyNode.getOtherMoneyNodeMap().values()) {
                convert(inputMoneyNode, moneyNode);
            }
        }
        return inputMoneyNode;
    }

    private void convert(ConvertMoneyNode inputMoneyNode, CurrencyMoneyNode moneyNode) {
        // 调整前货币币种作为src 目标币种作为tag转换汇率编码
        CurrencyMoneyNode beforeNode = inputMoneyNode.getCvtBeforMoneyNode();
        if (isZero(beforeNode.getSummoney())) { // 初始金额为0,不算汇率
            moneyNode.setSummoney(null);
        } else {
            if (inputMoneyNode.autoGainNewRate() && isZero(moneyNode.getRate())) { // 是否获取新的汇率，且当前的汇率为0
                moneyNode.setRate(resolveNewRate(inputMoneyNode, beforeNode.getCurrencyNumber()
                        , moneyNode.getCurrencyNumber()));
            }
            // A missing or zero rate, including the null returned by a failed lookup, leaves the
            // converted sum empty. For example, source 100 at rate 7.1 gives 710.0, which
            // dealCurrencyMoneyNode then rounds.
            if (isZero(moneyNode.getRate())) {
                moneyNode.setSummoney(null);
            } else { // 计算金额
                moneyNode.setSummoney(beforeNode.getSummoney().multiply(moneyNode.getRate()));
            }
        }
        // 处理调整后币种
        dealCurrencyMoneyNode(moneyNode);
    }

    private BigDecimal resolveNewCvtBeforeSumMoney(ConvertMoneyNode inputMoneyNode) {
        CurrencyMoneyNode cvtBeforeNode = inputMoneyNode.getCvtBeforMoneyNode();
        CurrencyMoneyNode cvtAfterNode = null;
        List<CurrencyMoneyNode> moneyNodeList = new ArrayList<>(7);
        moneyNodeList.add(inputMoneyNode.getDefaultMoneyNode());
        moneyNodeList.addAll(inputMoneyNode.getOtherMoneyNodeMap().values());
        // The default node is checked first, then the other currencies in map order; only an
        // edited node with a nonzero rate and a nonzero sum qualifies.
        cvtAfterNode = moneyNodeList.stream().filter(p -> p.isChanged()
                && !isZero(p.getRate()) && !isZero(p.getSummoney())).findFirst().orElse(null);

        if (cvtAfterNode == null) {
            return cvtBeforeNode.getSummoney();
        }
        // Divides back by the rate to 15 decimals: converted 710 at rate 7.1 gives
        // 100.000000000000000.
        return cvtAfterNode.getSummoney().divide(cvtAfterNode.getRate(), 15, RoundingMode.HALF_UP);
    }

    /**
     * 获取新的汇率
     */
    private BigDecimal resolveNewRate(ConvertMoneyNode inputMoneyNode, String srcCurrencyNum, String tarCurrencyNum) {
        // 转换组合。
        convertPath.getDimComb().putAll(inputMoneyNode.getDimComb());
        // The org ID is read from the Entity entry of the dimension combination.
        convertPath.setCvtOrg((Long) convertPath.getDimComb().get("Entity"));
        // 根据币别编码查找币别成员
        convertPath.setSrcCurrency(MemberReader.findCurrencyMemberByNum(getCtx().getModelNum(), srcCurrencyNum).getId());
        convertPath.setTarCurrency(MemberReader.findCurrencyMemberByNum(getCtx().getModelNum(), tarCurrencyNum).getId());
        try {
            // 解析汇率路径
            return getConvertService().resolveConvertPathRate(convertPath);
        } catch (Throwable t) {
            inputMoneyNode.addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
        } finally {
            convertPath.clear();
        }
        return null;
    }

    public AdjustConvertService getConvertService() {
        return convertService;
    }
}
