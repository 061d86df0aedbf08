// Stand-in for the host platform's OLAP lambda expression written in FEL; v('Dim@Member,...')
// reads a cell relative to the point being computed.
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem extends AbstractLambdaExpressionItem {
}
