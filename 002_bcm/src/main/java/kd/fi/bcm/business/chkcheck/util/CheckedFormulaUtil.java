package kd.fi.bcm.business.chkcheck.util;

import java.util.regex.Pattern;

/**
 * Formulas of a check report whose functions are written in capitals (ROUND, ABS, LEN) are shown
 * with the lower-case names the calculation knows.
 */
public class CheckedFormulaUtil {

    /**
     * Case-sensitive, with the bracket right after the name: "round(" and "ROUND (" are not
     * matched, while "XROUND(" is.
     */
    private static final Pattern SPECIAL = Pattern.compile("(ROUND|ABS|LEN)\\(");

    private CheckedFormulaUtil() {
    }

    public static boolean isSpecialFormula(String formula) {
        return formula != null && SPECIAL.matcher(formula).find();
    }
}
