// Stand-in for the host platform's OLAP computing expression: one calculation of a computing
// command (a lambda "target = expression" or a multi-dimension aggregation).
package kd.bos.olap.dataSources;

public abstract class AbstractExpressionItem {
}
