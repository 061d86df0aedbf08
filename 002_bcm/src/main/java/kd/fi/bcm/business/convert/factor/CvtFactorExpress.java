package kd.fi.bcm.business.convert.factor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The right side of a conversion equation: factors joined by + - * /, e.g. (PreYDTAmount +
 * PeriodCurrPeriodAmount) * Rate. Each operation applies to all that came before it.
 */
public class CvtFactorExpress {

    /**
     * Factor names are identifiers. Numbers and operators in the formula do not match, so they
     * pass through getFormula unchanged.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Keyed by name, so adding a factor whose name is already present replaces the earlier one,
     * and both places in the formula refer to it.
     */
    private final Map<String, CvtFactor> factors = new LinkedHashMap<>(4);
    private String formula;

    public CvtFactorExpress(CvtFactor factor) {
        factors.put(factor.getName(), factor);
        this.formula = factor.getName();
    }

    public CvtFactorExpress add(CvtFactor factor) {
        return append("+", factor, false);
    }

    public CvtFactorExpress subtract(CvtFactor factor) {
        return append("-", factor, false);
    }

    public CvtFactorExpress multiply(CvtFactor factor) {
        return append("*", factor, true);
    }

    private CvtFactorExpress append(String op, CvtFactor factor, boolean wrap) {
        factors.put(factor.getName(), factor);
        // Only a multiplication wraps what came before, and only when it holds + or -. For
        // example, a+b then × c gives (a+b)*c, while a*b then + c stays a*b+c, which evaluates
        // left to right.
        boolean lower = formula.contains("+") || formula.contains("-");
        formula = (wrap && lower ? "(" + formula + ")" : formula) + op + factor.getName();
        return this;
    }

    /**
     * The factors by name.
     */
    public Map<String, CvtFactor> getFactors() {
        return factors;
    }

    /**
     * The expression to evaluate, a factor that is not effective written as 0.
     */
    public String getFormula() {
        Matcher m = NAME.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            CvtFactor f = factors.get(m.group());
            // A name without a factor is kept as it is. Only a factor marked not effective becomes
            // 0, e.g. (PreYDTAmount+X)*Rate gives (0+X)*Rate when PreYDTAmount is not effective.
            m.appendReplacement(sb, f != null && !f.isEffective() ? "0" : m.group());
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return formula;
    }
}
