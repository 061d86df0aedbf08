package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A text in a formula; written in double quotes, a quote inside doubled.
 */
public class StringExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format, boolean nested, Function<Expression, String> encoder) {
        // Inner quotes are doubled. A null value gives two quotes with nothing between.
        sb.append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
    }
}
