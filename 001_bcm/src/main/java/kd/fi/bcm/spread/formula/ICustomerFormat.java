package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.OperationType;

/**
 * Hooks of writing an expression tree back to formula text: called around every node, on every
 * operator, and to decide the brackets of a nested operation.
 */
public interface ICustomerFormat {

    /**
     * Called before a node's text. Child nodes get no hook while an encoder is in use, and
     * outputEncodeExpr skips it for the top node as well.
     */
    void beforeOutput(Expression ex, StringBuffer sb);

    void afterOutput(Expression ex, StringBuffer sb);

    /** The text of an operator. */
    String formatOP(String op);

    /** Whether the operation expression, an operand of myself, needs brackets: when it binds less tightly. */
    default boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
        // BinaryOperationExpr already brackets looser operands and equal-priority right operands,
        // so an override can only add brackets, never remove them.
        return OperationType.comparePRI(myself.getOperationType(), expression.getOperationType()) > 0;
    }

    /** Whether nested function calls and references are written by outputValueOnNestExpress (as their values). */
    default boolean isOutputValueExpress() {
        // False keeps nested calls and references written as formula text.
        return false;
    }

    /** Writes a function call or reference in place of its value; by default its formula text. */
    default void outputValueOnNestExpress(Expression ex, StringBuffer sb) {
        sb.append(ex.toString());
    }
}
