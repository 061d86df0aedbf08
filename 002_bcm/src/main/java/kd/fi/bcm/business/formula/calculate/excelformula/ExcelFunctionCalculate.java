/*
 * Evaluates a single spreadsheet-function formula by its upper-cased name. IF, ROUND and ABS read
 * their parameters by position. SUM, MAX, MIN and AVERAGE first flatten every parameter into one
 * list of numbers with collectNumbers, then reduce it. Results reach the formula through fillBack;
 * wrong counts or failed values throw InvalidParamException, which the base class's loop stores on
 * the formula.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * The spreadsheet functions SUM, ABS, MAX, MIN, AVERAGE, ROUND and IF. Areas (lists of values) are
 * spread into their values; empty values count as nothing in SUM, MAX, MIN and AVERAGE.
 */
public class ExcelFunctionCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        // Locale.ENGLISH keeps the case mapping independent of the default locale, so "if" becomes
        // "IF" and not a dotted İ form that would match no case.
        String name = f.getName().toUpperCase(Locale.ENGLISH);
        switch (name) {
            case "IF":
                calculateIf(f);
                return;
            case "ROUND":
                calculateRound(f);
                return;
            case "ABS":
                // An empty value counts as 0, so ABS of an empty cell gives 0.
                checkCount(f, 1, 1);
                BigDecimal v = toNumber(paramValue(f.getParamList().get(0)));
                f.fillBack(v == null ? BigDecimal.ZERO : v.abs());
                return;
            default:
                break;
        }
        List<BigDecimal> values = new ArrayList<>();
        for (ParamItem item : f.getParamList()) {
            collectNumbers(paramValue(item), values);
        }
        switch (name) {
            case "SUM":
                // With no numbers collected, SUM, MAX and MIN all give 0.
                f.fillBack(values.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
                break;
            case "MAX":
                f.fillBack(values.stream().max(BigDecimal::compareTo).orElse(BigDecimal.ZERO));
                break;
            case "MIN":
                f.fillBack(values.stream().min(BigDecimal::compareTo).orElse(BigDecimal.ZERO));
                break;
            case "AVERAGE":
                // Throwing here avoids dividing by a zero count.
                if (values.isEmpty()) {
                    throw new InvalidParamException(ResManager.loadKDString("AVERAGE没有可计算的数值。", "ExcelFunctionCalculate_0", "fi-bcm-business", new Object[0]));
                }
                // DECIMAL128 limits the quotient to 34 significant digits, so a non-terminating
                // result such as 10/3 does not throw ArithmeticException. Example: values 1 and 2
                // give 3/2 = 1.5.
                f.fillBack(values.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                        .divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL128));
                break;
            default:
                throw new InvalidParamException(String.format(ResManager.loadKDString("不支持的函数%s。", "ExcelFunctionCalculate_1", "fi-bcm-business", new Object[0]), f.getName()));
        }
    }

    /**
     * Recursively flattens nested collections and arrays. An Exception value (a failed reference)
     * aborts the whole function with its message. Booleans count as 1 or 0, numeric text is
     * parsed, and null, blank or non-numeric text is skipped. Example: [1, "2", "", "abc", true]
     * collects 1, 2, 1.
     */
    private static void collectNumbers(Object v, List<BigDecimal> values) {
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                collectNumbers(o, values);
            }
            return;
        }
        if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                collectNumbers(o, values);
            }
            return;
        }
        if (v instanceof Exception) {
            throw new InvalidParamException(((Exception) v).getMessage());
        }
        if (v instanceof Number || v instanceof Boolean) {
            values.add(toNumber(v));
        } else if (v != null && !v.toString().trim().isEmpty()) {
            try {
                values.add(new BigDecimal(v.toString().trim()));
            } catch (NumberFormatException e) {
                // a text that is no number is not counted, as in a spreadsheet
            }
        }
    }

    private static void checkCount(IFormula f, int min, int max) {
        int size = f.getParamList().size();
        // Both bounds are inclusive, so checkCount(f, 2, 3) accepts two or three parameters.
        if (size < min || size > max) {
            throw new InvalidParamException(String.format(ResManager.loadKDString("公式[%1$s]参数个数不正确。", "ExcelFunctionCalculate_2", "fi-bcm-business", new Object[0]), f.toString()));
        }
    }

    /**
     * ROUND(value, digits) half up; digits may be negative.
     */
    private static void calculateRound(IFormula f) {
        checkCount(f, 2, 2);
        BigDecimal v = toNumber(paramValue(f.getParamList().get(0)));
        BigDecimal digits = toNumber(paramValue(f.getParamList().get(1)));
        // The digit count is truncated by intValue (2.7 becomes 2), and a missing count means 0. A
        // negative scale rounds left of the point: ROUND(1250, -2) gives 13 × 10² = 1300 under
        // HALF_UP.
        f.fillBack((v == null ? BigDecimal.ZERO : v).setScale(digits == null ? 0 : digits.intValue(), RoundingMode.HALF_UP));
    }

    /**
     * IF(condition, then[, else]): the taken branch's value, or its failure; a missing else gives
     * FALSE.
     */
    private static void calculateIf(IFormula f) {
        checkCount(f, 2, 3);
        Object cond = paramValue(f.getParamList().get(0));
        // A failed condition becomes the formula's failure, and no branch is read.
        if (cond instanceof Exception) {
            f.setException((Exception) cond);
            return;
        }
        boolean test;
        if (cond instanceof Boolean) {
            test = (Boolean) cond;
        } else {
            BigDecimal n = toNumber(cond);
            // A numeric condition is true only when it is non-zero; an empty condition is false.
            test = n != null && n.signum() != 0;
        }
        // Only the chosen branch's value is read, so a failure in the branch not taken does not
        // affect the result.
        Object result = test ? paramValue(f.getParamList().get(1))
                : f.getParamList().size() > 2 ? paramValue(f.getParamList().get(2)) : Boolean.FALSE;
        if (result instanceof Exception) {
            f.setException((Exception) result);
        } else {
            f.setException(null);
            f.fillBack(result);
        }
    }
}
