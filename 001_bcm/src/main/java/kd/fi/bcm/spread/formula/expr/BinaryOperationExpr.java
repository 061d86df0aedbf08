/*
 * Writes an operation as the left operand, the format's text for the operator, then the right
 * operand, adding brackets so that the text reparses to the same tree. Only operands that are
 * themselves binary operations can get brackets; a unary or other operand is written bare.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * left operator right. An operand that is itself an operation is bracketed when it binds less
 * tightly, or, on the right, equally tightly (so a-(b-c) keeps its meaning).
 */
public class BinaryOperationExpr extends OperationExpr {

    private static final long serialVersionUID = 1L;

    private Expression left;
    private Expression right;

    public BinaryOperationExpr(Expression left, OperationType operationType, Expression right) {
        super(operationType);
        this.left = left;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public void setLeft(Expression left) {
        this.left = left;
    }

    public void setRight(Expression right) {
        this.right = right;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format, boolean nested, Function<Expression, String> encoder) {
        writeOperand(left, false, sb, format, encoder);
        sb.append(format.formatOP(getOperation()));
        writeOperand(right, true, sb, format, encoder);
    }

    private void writeOperand(Expression operand, boolean isRight, StringBuffer sb, ICustomerFormat format,
            Function<Expression, String> encoder) {
        boolean bracket = false;
        if (operand instanceof BinaryOperationExpr) {
            BinaryOperationExpr op = (BinaryOperationExpr) operand;
            // A format can add brackets but cannot drop those that precedence demands. Equal rank
            // brackets only the right side because the parser builds left-leaning trees: (a-b)-c
            // prints as a-b-c.
            bracket = format.needBracket(this, op)
                    || OperationType.comparePRI(getOperationType(), op.getOperationType()) > 0
                    || isRight && OperationType.comparePRI(getOperationType(), op.getOperationType()) == 0;
        }
        if (bracket) {
            sb.append('(');
        }
        // writeChild passes nested as true, so a function call or reference operand may be written
        // as its value.
        writeChild(operand, sb, format, encoder);
        if (bracket) {
            sb.append(')');
        }
    }
}
