package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Called for each node of an expression tree walked by ExcelFormulaPaserHelper.walk.
 */
@FunctionalInterface
public interface IExpressionHandler {

    /**
     * Receives one node per call.
     */
    void handle(Expression e);
}
