package kd.fi.bcm.business.formula.register;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * What is known of the formulas by name: the project's own formulas (built-in and registered by
 * external services), as opposed to spreadsheet functions.
 */
public class FormulaRegister {

    private FormulaRegister() {
    }

    /**
     * The lower-case numbers of the formulas a spreadsheet does not know: those of the formula
     * configuration, less the spreadsheet functions.
     */
    public static Set<String> getExcelNotSupportFormulas() {
        // A copy, so removing the spreadsheet functions leaves the configuration's own set
        // untouched.
        Set<String> numbers = new HashSet<>(FormulaConfig.getInstance().getFormulaNumberSet());
        for (String excel : new String[]{FormulaEnum.IF.getCode(), FormulaEnum.ROUND.getCode(), FormulaEnum.SUM.getCode(),
                FormulaEnum.ABS.getCode(), FormulaEnum.MAX.getCode(), FormulaEnum.MIN.getCode(), FormulaEnum.AVERAGE.getCode(),
                FormulaEnum.LEN.getCode()}) {
            // The set holds lower-case numbers, so the codes are lowered with a fixed locale to
            // match whatever the default locale is.
            numbers.remove(excel.toLowerCase(Locale.ENGLISH));
        }
        return numbers;
    }

    /**
     * Whether an external service registered a formula of that name (in any case).
     */
    public static boolean isExternalFormula(String name) {
        return findExternal(name) != null;
    }

    /**
     * The number of the external formula as registered, the name itself when not registered.
     */
    public static String getRegisteredName(String name) {
        Map formula = findExternal(name);
        // Gives the spelling the service registered, which may differ in case from the name asked
        // for.
        return formula == null ? name : String.valueOf(formula.get("number"));
    }

    private static Map findExternal(String name) {
        // Configurations are searched in load order, and the first that defines the name wins.
        for (ExternalFormulaConfig config : ExternalFormulaLoader.getInstance().loadExternalFormulaConfig()) {
            Map formula = config.getFormulaByName(name);
            if (formula != null) {
                return formula;
            }
        }
        return null;
    }
}
