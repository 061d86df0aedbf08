package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * The base of the spreadsheet functions: each formula is calculated on its own from its parameter
 * values (nested calls and references already replaced by their values).
 */
public abstract class ExcelFormulaCalculate extends AbstractCalculate<Formula> {

    /**
     * Each formula fails on its own. The exception is stored on that formula, and the rest of the
     * batch still runs.
     */
    @Override
    protected void execCalculate(List<Formula> formulas) {
        for (Formula f : formulas) {
            try {
                calculateFormula(f);
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    @Override
    protected void initFormula() {
        // parameters need no preparation beyond the nested values the base class fixes
    }

    protected abstract void calculateFormula(IFormula f);

    /**
     * A parameter's value: a text literal as its text, a number literal as BigDecimal, a fixed
     * value as it is.
     */
    protected static Object paramValue(ParamItem item) {
        Object p = item.getParam();
        if (p instanceof StringExpr) {
            return ((StringExpr) p).getValue();
        }
        // Any expression other than a text literal is read from its printed text. For example,
        // "12.5" gives 12.5, "true" gives TRUE, and anything else stays as text.
        if (p instanceof Expression) {
            String text = p.toString().trim();
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                // Boolean.valueOf ignores case, so "True" and "TRUE" both give TRUE.
                if ("TRUE".equalsIgnoreCase(text) || "FALSE".equalsIgnoreCase(text)) {
                    return Boolean.valueOf(text);
                }
                return text;
            }
        }
        return p;
    }

    /**
     * A value as a number: null and empty text as null, numbers and numeric texts as BigDecimal.
     */
    protected static BigDecimal toNumber(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            // Going through the text keeps the printed digits: a double 0.1 gives 0.1, not its
            // binary expansion.
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            // TRUE counts as 1 and FALSE as 0, as in a spreadsheet.
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        // A text that is no number throws NumberFormatException here, which fails the formula in
        // execCalculate.
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
