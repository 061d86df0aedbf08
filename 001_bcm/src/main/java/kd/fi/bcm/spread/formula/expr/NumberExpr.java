/*
 * Writes a number literal back exactly as its source text, ignoring format, nesting and encoder,
 * so a spelling such as 1.50 or 1E3 is kept as written.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A number in a formula, kept as written.
 */
public class NumberExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String text;

    public NumberExpr(String text) {
        this.text = text;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format, boolean nested, Function<Expression, String> encoder) {
        sb.append(text);
    }
}
