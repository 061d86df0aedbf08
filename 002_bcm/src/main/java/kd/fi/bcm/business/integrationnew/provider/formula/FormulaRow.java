package kd.fi.bcm.business.integrationnew.provider.formula;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * The result of one ledger formula of a formula mapping: the key of the formula (the mapped row's
 * uuid, "uuid|dimension|member" for a formula spread over members) and either its number or, under
 * "-1", what it gave instead of a number (a text or the message of its failure); "fitDim" and
 * "fitNumber" name the member the value fits where the formula says so.
 */
public class FormulaRow implements IRow {

    /** The key the non-numeric result or failure of a formula is kept under. */
    public static final String ERROR_KEY = "-1";

    private final String formulaKey;
    private final Object formulaValue;
    private final Map<String, Object> detail;
    private DataTraceFrom dataTraceFrom;

    public FormulaRow(String formulaKey, Object formulaValue) {
        this.formulaKey = formulaKey;
        this.formulaValue = formulaValue;
        // A plain number has no detail, so getError, getFitDim and getFitNumber all give null, and
        // so does get for any other name.
        this.detail = Collections.emptyMap();
    }

    public FormulaRow(String formulaKey, Map<String, Object> detail) {
        this.formulaKey = formulaKey;
        // A result under "-1" wins over the value under the key. For example, {"-1": "no balance",
        // key: 5} gives "no balance" as the value, and isNumber is false. The detail must not be
        // null.
        this.formulaValue = detail.containsKey(ERROR_KEY) ? detail.get(ERROR_KEY) : detail.get(formulaKey);
        this.detail = detail;
    }

    @Override
    public Object get(String key) {
        // The names formulaKey and formulaValue hide any detail entry of the same name.
        if ("formulaKey".equals(key)) {
            return formulaKey;
        }
        if ("formulaValue".equals(key)) {
            return formulaValue;
        }
        return detail.get(key);
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    /** The number the formula gave, or what it gave instead. */
    public Object getFormulaValue() {
        return formulaValue;
    }

    public boolean isNumber() {
        // Only BigDecimal counts as a number: an Integer value, or a null one, gives false.
        return formulaValue instanceof BigDecimal;
    }

    /** What the formula gave instead of a number; null for a number. */
    public String getError() {
        // The key's presence marks the failure, not its value: a null under "-1" comes back as the
        // text "null".
        return detail.containsKey(ERROR_KEY) ? String.valueOf(detail.get(ERROR_KEY)) : null;
    }

    public String getFitDim() {
        // Throws ClassCastException when the detail holds something other than a String under
        // "fitDim".
        return (String) detail.get("fitDim");
    }

    public String getFitNumber() {
        return (String) detail.get("fitNumber");
    }

    public DataTraceFrom getDataTraceFrom() {
        return dataTraceFrom;
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }

    @Override
    public String toString() {
        return formulaKey + "=" + formulaValue;
    }
}
