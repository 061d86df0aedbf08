package kd.fi.bcm.spread.formula.expr;

/**
 * An operation of a formula: an operator applied to one or two operands.
 */
public abstract class OperationExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final OperationType operationType;

    protected OperationExpr(OperationType operationType) {
        this.operationType = operationType;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    /** The operator as written. */
    public String getOperation() {
        // Unary minus and subtraction share "-". Use getOperationType to tell them apart.
        return operationType.getOp();
    }
}
