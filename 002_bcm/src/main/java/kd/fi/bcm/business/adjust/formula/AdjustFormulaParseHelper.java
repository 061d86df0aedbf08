/*
 * Rewrites a parsed adjustment formula tree in place before it is calculated. walkExpress recurses
 * through binary and unary operator nodes and hands every other node to a callback. parseExpress
 * supplies a callback that sends reference nodes to the handler named "Ref" and function nodes to
 * the handler named after the function, falling back to a shared default handler. Handlers are
 * registered once, in the static block, into a map keyed by each handler's getName(). Whatever a
 * handler returns takes the old node's place in its parent.
 */
package kd.fi.bcm.business.adjust.formula;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.fi.bcm.business.adjust.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.AcctCfFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.AcctFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.DefaultFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.GetJLFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.VFormulaHandler;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 * @Description Adjust公式解析
 */
public class AdjustFormulaParseHelper {

    /**
     * Handlers are keyed by their getName(). A second handler with the same name replaces the
     * first, so the static block's order decides which one wins. The capacity of 1 is only an
     * initial size.
     */
    private static final Map<String, AbstractFormulaHandler> registerFormulaHandler = new HashMap<>(1);
    /**
     * Fallback for function names that have no registered handler. parseExpress uses it only for
     * FunctionExpr nodes.
     */
    private static final DefaultFormulaHandler defaultFormulaHandler = new DefaultFormulaHandler();

    static {
        registerFormulaHandler(new VFormulaHandler());
        registerFormulaHandler(new AcctCfFormulaHandler());
        registerFormulaHandler(new AcctFormulaHandler());
        registerFormulaHandler(new RefFormulaHandler());
        registerFormulaHandler(new GetJLFormulaHandler());
    }


    /**
     * 注册公式处理器
     *
     * @param formulaHandler 公式处理器
     */
    private static void registerFormulaHandler(AbstractFormulaHandler formulaHandler) {
        registerFormulaHandler.put(formulaHandler.getName(), formulaHandler);
    }


    public static String handelParam(Object p) {
        // Null becomes an empty string. Otherwise the text is trimmed and every double quote is
        // removed, so a parameter holding "0" with quotes and surrounding spaces becomes 0.
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }

    /**
     * 按公式处理器解析表达式
     *
     * @param ctx  操作上下文
     * @param expr 公式
     * @param line 明细行
     * @return expr
     */
    public static Expression parseExpress(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        return walkExpress(expr, exr -> {
            if (exr instanceof ReferenceExpr) {
                // Every ReferenceExpr goes to the handler registered under "Ref", which relies on
                // the static block having registered one with that name.
                exr = registerFormulaHandler.get("Ref").dealFormula(ctx, exr, line);
            } else if (exr instanceof FunctionExpr) {
                // 按函数名取处理器，未注册的用默认处理器
                exr = registerFormulaHandler.getOrDefault(
                        ((FunctionExpr) exr).getFuncionName(),
                        defaultFormulaHandler)
                        .dealFormula(ctx, exr, line);
            }
            // Leaves of any other type come back unchanged.
            return exr;
        });
    }

    /**
     * 遍历表达式树
     *
     * @param toModify 表达式
     * @param fDeal    叶子节点处理函数
     * @return Expression
     */
    @SDKMark
    public static Expression walkExpress(Expression toModify, Function<Expression, Expression> fDeal) {
        // Operator nodes are never passed to fDeal themselves. Only their children are replaced by
        // the walked results, which lets a handler swap a leaf for a different expression.
        if (toModify instanceof BinaryOperationExpr) { // 二元运算
            ((BinaryOperationExpr) toModify).setLeft(walkExpress(((BinaryOperationExpr) toModify).getLeft(), fDeal));
            ((BinaryOperationExpr) toModify).setRight(walkExpress(((BinaryOperationExpr) toModify).getRight(), fDeal));
        }  else if (toModify instanceof UnaryOperationExpr) { // 正负号
            ((UnaryOperationExpr) toModify).setOperand(walkExpress(((UnaryOperationExpr) toModify).getOperand(), fDeal));
        } else {
            toModify = fDeal.apply(toModify);
        }
        // The root is returned because a leaf root may itself have been replaced, so callers must
        // use the return value rather than the argument they passed.
        return toModify;
    }

}
