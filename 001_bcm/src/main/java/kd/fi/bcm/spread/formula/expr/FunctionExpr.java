/*
 * Writes a call as its name followed by bracketed, comma-separated arguments, unless
 * writeFunctional has already written the whole call as a code or a value. Arguments that are
 * expressions go through writeChild, so the format's hooks and nested value output reach them.
 * When encoding, writeFunctional returns first and the arguments are never visited.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A function call: NAME(arg, ...). The arguments are expressions, or values put in their place.
 */
public class FunctionExpr extends Expression implements Functional {

    private static final long serialVersionUID = 1L;

    private String funcionName;
    private List<Object> parameters;

    public FunctionExpr(String funcionName, List<Object> parameters) {
        this.funcionName = funcionName;
        // A null list becomes an empty one so that write and walk can iterate without a check.
        this.parameters = parameters == null ? new ArrayList<>(0) : parameters;
    }

    public String getFuncionName() {
        return funcionName;
    }

    public void setFuncionName(String funcionName) {
        this.funcionName = funcionName;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format, boolean nested, Function<Expression, String> encoder) {
        if (writeFunctional(sb, format, nested, encoder)) {
            return;
        }
        sb.append(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            Object p = parameters.get(i);
            if (p instanceof Expression) {
                writeChild((Expression) p, sb, format, encoder);
            } else if (p instanceof CharSequence) {
                // Text is quoted with inner quotes doubled, the same form the parser reads back,
                // so a"b is written as "a""b".
                sb.append('"').append(p.toString().replace("\"", "\"\"")).append('"');
            } else if (p instanceof java.math.BigDecimal) {
                // The plain string keeps a scaled value such as 1E+3 written as 1000.
                sb.append(((java.math.BigDecimal) p).toPlainString());
            } else if (p != null) {
                sb.append(p);
            }
        }
        sb.append(')');
    }
}
