package kd.fi.bcm.business.formula.param;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * One parameter of a formula: the parsed expression, a plain text or a value fixed in its place once
 * it has been evaluated.
 */
public class ParamItem {

    private Object param;
    /**
     * Keeps what the item was built with; fixParam replaces only param.
     */
    private Object originalParam;
    private StringBuilder errorMsg;

    public ParamItem(Object param) {
        this.param = param;
        this.originalParam = param;
    }

    public Object getParam() {
        return param;
    }

    /**
     * Puts an evaluated value (or a rewritten expression) in the parameter's place.
     */
    public void fixParam(Object value) {
        this.param = value;
    }

    public StringBuilder getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(StringBuilder errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * The parameter as a date: a date as it is, a text as yyyy-MM-dd, yyyy/MM/dd or yyyyMMdd.
     */
    public Date toDate() {
        // A text expression is read by its value, not by its parsed form.
        Object v = param instanceof StringExpr ? ((StringExpr) param).getValue() : param;
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String text = v.toString().trim();
        // Blank text means no date, not an error.
        if (text.isEmpty()) {
            return null;
        }
        // The patterns are tried in this order, and the first that parses wins.
        for (String pattern : new String[]{"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"}) {
            // SimpleDateFormat is not thread-safe, so each attempt makes its own instead of
            // sharing one.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing: "2023-02-30" fails instead of rolling into March.
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        // Text that matches no pattern fails the evaluation instead of giving null.
        throw new KDBizException(String.format("param [%s] is not a date.", text));
    }

    /**
     * The parameter as written in a formula text: texts in double quotes, expressions as parsed,
     * numbers plain.
     */
    public String toExpressString() {
        if (param == null) {
            return "";
        }
        if (param instanceof StringExpr) {
            return '"' + ((StringExpr) param).getValue() + '"';
        }
        if (param instanceof CharSequence) {
            return '"' + param.toString() + '"';
        }
        if (param instanceof BigDecimal) {
            // toPlainString avoids exponent form, so 1E+3 is written 1000.
            return ((BigDecimal) param).toPlainString();
        }
        return param.toString();
    }

    /**
     * The parameter's text: a text without quotes, an expression as parsed.
     */
    @Override
    public String toString() {
        // Null gives "" here as in toExpressString, so it reads as an empty parameter.
        if (param == null) {
            return "";
        }
        if (param instanceof StringExpr) {
            return ((StringExpr) param).getValue();
        }
        if (param instanceof BigDecimal) {
            return ((BigDecimal) param).toPlainString();
        }
        if (param instanceof Expression) {
            return param.toString();
        }
        return String.valueOf(param);
    }
}
