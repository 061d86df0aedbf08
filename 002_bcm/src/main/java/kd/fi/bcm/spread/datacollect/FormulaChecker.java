package kd.fi.bcm.spread.datacollect;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.business.formula.register.FormulaRegister;

/**
 * Tells the formulas of a sheet the program collects data for (they call a registered formula
 * function) from plain sheet formulas.
 */
public class FormulaChecker {

    /**
     * Matches a name directly before "(", spaces allowed: "ACCT (" gives "ACCT". Names inside
     * quoted text match too.
     */
    private static final Pattern FUNCTION = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*\\(");

    /** The registered formulas less the spreadsheet functions (IF, SUM...), which the sheet calculates itself. */
    private final Set<String> formulaNumbers = FormulaRegister.getExcelNotSupportFormulas();

    /** Whether the formula calls one of the registered formula functions. */
    public boolean checkFormulaExits(String formula) {
        // Null or empty means no registered function, so checkIsOnlyExcel returns true for it.
        if (formula == null || formula.isEmpty()) {
            return false;
        }
        Matcher m = FUNCTION.matcher(formula);
        while (m.find()) {
            // The lookup uses the lower-case name, so "Acct(" and "ACCT(" are the same. The
            // ENGLISH locale keeps "I" from becoming a dotless i under a Turkish default.
            if (formulaNumbers.contains(m.group(1).toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the formula is a plain sheet formula, calling no registered formula function. */
    public boolean checkIsOnlyExcel(String formula) {
        return !checkFormulaExits(formula);
    }
}
