// Stand-in for the host platform's OLAP lambda expression: the target cell (members, as
// "Dim@Member,..." or v('...')) and the expression computed for it at every point of the scope.
package kd.bos.olap.dataSources;

public abstract class AbstractLambdaExpressionItem extends AbstractExpressionItem {

    private String expressLeft;

    private String expression;

    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return expressLeft + " = " + expression;
    }
}
