package kd.fi.bcm.business.adjust.inputReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The amounts of a multi-currency adjustment row as entered, in the row's input currency: it
 * holds the amount before conversion, the amount in the default currency and in every other
 * currency of the row, keyed by currency number, together with the dimension members (by
 * dimension number) that pick the conversion rate. Errors met while converting are collected on
 * it.
 */
public class ConvertMoneyNode extends CurrencyMoneyNode {

    private final CurrencyMoneyNode cvtBeforMoneyNode;
    private final CurrencyMoneyNode defaultMoneyNode;
    private final Map<String, CurrencyMoneyNode> otherMoneyNodeMap = new LinkedHashMap<>(8);
    private final Map<String, Long> dimComb = new HashMap<>(16);
    private final boolean autoGainNewRate;
    private final List<String> errorMsgs = new ArrayList<>(2);

    /**
     * @param autoGainNewRate whether a missing rate is fetched from the rate tables
     */
    public ConvertMoneyNode(CurrencyMoneyNode cvtBeforMoneyNode, CurrencyMoneyNode defaultMoneyNode, boolean autoGainNewRate) {
        super(cvtBeforMoneyNode.getCurrencyNumber());
        this.cvtBeforMoneyNode = cvtBeforMoneyNode;
        this.defaultMoneyNode = defaultMoneyNode;
        this.autoGainNewRate = autoGainNewRate;
    }

    public CurrencyMoneyNode getCvtBeforMoneyNode() {
        return cvtBeforMoneyNode;
    }

    public CurrencyMoneyNode getDefaultMoneyNode() {
        return defaultMoneyNode;
    }

    public Map<String, CurrencyMoneyNode> getOtherMoneyNodeMap() {
        return otherMoneyNodeMap;
    }

    /**
     * The member ids of the row by dimension number; "Entity" is the organisation converted.
     */
    public Map<String, Long> getDimComb() {
        return dimComb;
    }

    public boolean autoGainNewRate() {
        return autoGainNewRate;
    }

    public void addErrorMsg(String msg) {
        errorMsgs.add(msg);
    }

    /**
     * The errors met while converting the row, for the caller to report.
     */
    public List<String> getErrorMsgs() {
        return errorMsgs;
    }
}
