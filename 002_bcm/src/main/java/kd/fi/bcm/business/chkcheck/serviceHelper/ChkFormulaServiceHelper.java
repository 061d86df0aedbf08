package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.regex.Pattern;

/**
 * Questions about the text of a check formula.
 */
public class ChkFormulaServiceHelper {

    /** An extension-data formula: X(...) or XGetColSum(...). */
    private static final Pattern XDM = Pattern.compile("(?i)(^|[^A-Za-z0-9_.])X(GetColSum)?\\s*\\(");
    /** A logical function that judges instead of computing an amount. */
    private static final Pattern JUDGE = Pattern.compile("(^|[^A-Z0-9_.])(IF|AND|OR|NOT)\\s*\\(");

    private ChkFormulaServiceHelper() {
    }

    /**
     * Case-insensitive. The X must not follow a letter, digit, underscore or dot, so "MAX(" or
     * "a.X(" do not count. Null gives false.
     */
    public static boolean hasXdmFormula(String formula) {
        return formula != null && XDM.matcher(formula).find();
    }

    /** The formula (in upper case) judges with IF, AND, OR or NOT. */
    public static boolean isJudgeFormula(String upperFormula) {
        // This pattern is case-sensitive, so "if(" is missed unless the caller upper-cases the
        // formula first.
        return upperFormula != null && JUDGE.matcher(upperFormula).find();
    }

    /** Removes the white space outside quoted texts. */
    public static String replaceSpace(String formula) {
        if (formula == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(formula.length());
        boolean quoted = false;
        char quote = 0;
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            if (quoted) {
                // Only the opening quote character closes a quote, so the other kind inside it is
                // kept as is. An unclosed quote keeps everything after it, white space included.
                if (c == quote) {
                    quoted = false;
                }
                sb.append(c);
            } else if (c == '"' || c == '\'') {
                quoted = true;
                quote = c;
                sb.append(c);
            } else if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
