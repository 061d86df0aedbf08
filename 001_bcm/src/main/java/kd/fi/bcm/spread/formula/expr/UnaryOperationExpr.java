/*
 * Writes a one-operand operation: the operator, taken through the format, goes before the operand
 * for a sign and after it for PERCENT, and the operand is put in parentheses when it is itself an
 * operation.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A sign before an operand (-x, +x) or a percent after it (x%); an operation operand is bracketed.
 */
public class UnaryOperationExpr extends OperationExpr {

    private static final long serialVersionUID = 1L;

    private Expression operand;

    public UnaryOperationExpr(OperationType operationType, Expression operand) {
        super(operationType);
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }

    public void setOperand(Expression operand) {
        this.operand = operand;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format, boolean nested, Function<Expression, String> encoder) {
        boolean postfix = getOperationType() == OperationType.PERCENT;
        // Any OperationExpr operand is bracketed whatever its priority, so -(a+b) and (a-b)% are
        // not written as -a+b or a-b%; a sign on a sign comes out as -(-x).
        boolean bracket = operand instanceof OperationExpr;
        if (!postfix) {
            sb.append(format.formatOP(getOperation()));
        }
        if (bracket) {
            sb.append('(');
        }
        writeChild(operand, sb, format, encoder);
        if (bracket) {
            sb.append(')');
        }
        if (postfix) {
            sb.append(format.formatOP(getOperation()));
        }
    }
}
