package kd.fi.bcm.business.innertrade.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * 内部交易合并上下文: what merging the data of an intercompany template works with - the merge
 * parameters, the template's fields that carry formulas, the extension model of the buyer side
 * and the reconciliation settings (the buyer's amount field).
 */
public class IntrMergeContext {

    /** The reconciliation settings of the template. */
    public static class IntrCheckParam {
        private final String buyFieldNum;

        public IntrCheckParam(String buyFieldNum) {
            this.buyFieldNum = buyFieldNum;
        }

        /** The field of the buyer's data reconciled against the seller's. */
        public String getBuyFieldNum() {
            return buyFieldNum;
        }
    }

    private final IntrMergeParam param;
    private final List<IntrField> formulaFieldList;
    private final Pair<Long, String> buyerExtModel;
    private final IntrCheckParam intrCheckParam;

    /**
     * Only the field list is defaulted; the other arguments are kept as given, null included.
     */
    public IntrMergeContext(IntrMergeParam param, List<IntrField> formulaFieldList, Pair<Long, String> buyerExtModel, IntrCheckParam intrCheckParam) {
        this.param = param;
        // Null becomes an empty list, so callers can loop without a check; a list that is given is
        // kept as it is, not copied.
        this.formulaFieldList = formulaFieldList == null ? new ArrayList<>(0) : formulaFieldList;
        this.buyerExtModel = buyerExtModel;
        this.intrCheckParam = intrCheckParam;
    }

    public IntrMergeParam getParam() {
        return param;
    }

    public List<IntrField> getFormulaFieldList() {
        return formulaFieldList;
    }

    /** The extension model (id, number) of the buyer side. */
    public Pair<Long, String> getBuyerExtModel() {
        return buyerExtModel;
    }

    /** Null when the template has no reconciliation settings. */
    public IntrCheckParam getIntrCheckParam() {
        return intrCheckParam;
    }
}
