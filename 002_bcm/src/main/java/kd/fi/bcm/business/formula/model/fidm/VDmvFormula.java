package kd.fi.bcm.business.formula.model.fidm;

import java.math.BigDecimal;
import java.util.Map;

/**
 * VDMV(model, "short.member,..."): a value of another model's cube; with a dimension read whole
 * the value is the map of its members' values.
 */
public class VDmvFormula extends FidmCommonFormula {

    public VDmvFormula() {
        this("VDmv");
    }

    public VDmvFormula(String name) {
        super(name);
    }

    /**
     * Fills the cube's answer (members joined by "|" to values): the map when dimensions are read
     * whole, else the sum of its numbers.
     */
    public void fillBack(Map<String, Object> result) {
        // With a dimension read whole, the map itself is the value, because summing would lose
        // which member gave which value.
        if (!getNumbersAllCols().isEmpty()) {
            setValue(result);
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        Object text = null;
        for (Object v : result.values()) {
            if (v instanceof Number) {
                // Going through toString keeps a double as it prints, so 0.1 adds as 0.1 and not
                // as its binary expansion.
                sum = sum.add(new BigDecimal(v.toString()));
            } else if (v != null) {
                text = v;
            }
        }
        // A text is kept only when the numbers sum to zero or there are none. For example, {a=5,
        // b="x"} gives 5 and {b="x"} gives "x".
        setValue(text != null && sum.signum() == 0 ? text : sum);
    }
}
