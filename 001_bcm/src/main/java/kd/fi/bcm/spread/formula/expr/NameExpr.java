package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A bare name in a formula (TRUE, FALSE or a variable), written as it is.
 */
public class NameExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String name;

    public NameExpr(String name) {
        this.name = name;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format, boolean nested, Function<Expression, String> encoder) {
        // Written as given in every mode; never encoded, unlike calls and references.
        sb.append(name);
    }
}
