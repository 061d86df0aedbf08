/*
 * Evaluates the "+" operator of the expression interpreter over arbitrary-precision numbers. call
 * evaluates the first child, returns it alone for a unary plus, then evaluates the second and
 * fills a null side from the other side. It then picks the result by operand type: decimal
 * addition, integer addition or text join. toMethod sends the operator back to the interpreter.
 */
package kd.fi.bcm.fel.function.operator.big;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.compile.InterpreterSourceBuilder;
import kd.fi.bcm.fel.compile.SourceBuilder;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.fel.function.StableFunction;
import kd.fi.bcm.fel.function.TolerantFunction;
import kd.fi.bcm.fel.parser.FelNode;

/**
 * 加法: addition over arbitrary precision numbers; a BigDecimal if either side is floating,
 * otherwise a BigInteger; texts are joined.
 */
public class BigAdd extends StableFunction {

    /** A floating number: Float, Double or BigDecimal. */
    public static boolean isFloat(Object o) {
        return o instanceof Double || o instanceof Float || o instanceof BigDecimal;
    }

    /** An integral number: Byte, Short, Integer, Long or BigInteger. */
    public static boolean isInt(Object o) {
        return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte
                || o instanceof BigInteger;
    }

    @Override
    public Object call(FelNode node, FelContext context) {
        List<FelNode> children = node.getChildren();
        // With no operands there is nothing to add, so the result is null rather than an error.
        if (children == null || children.isEmpty()) {
            return null;
        }
        Object left = TolerantFunction.eval(context, children.get(0));
        if (children.size() == 1) {
            // unary plus: +(x) is x
            return left;
        }
        Object right = TolerantFunction.eval(context, children.get(1));
        // Right is filled from the already filled left, so when both are null, right is derived
        // from left's replacement.
        if (left == null) {
            left = NumberUtil.convertNullObjectAsBase(right);
        }
        if (right == null) {
            right = NumberUtil.convertNullObjectAsBase(left);
        }
        if (left == null && right == null) {
            return null;
        }
        try {
            // Floating types are checked first, so Integer 1 + Double 2.5 becomes the BigDecimal
            // 3.5, not an integer sum.
            if (isFloat(left) || isFloat(right)) {
                return NumberUtil.toBigDecimal(left).add(NumberUtil.toBigDecimal(right));
            } else if (isInt(left) || isInt(right)) {
                return NumberUtil.toBigInteger(left).add(NumberUtil.toBigInteger(right));
            } else if (left instanceof CharSequence || right instanceof CharSequence) {
                return String.valueOf(left) + right;
            }
        } catch (NumberFormatException e) {
            throw new EvalException(String.format(ResManager.loadKDString("执行加法失败[%1$s+%2$s]", "BigAdd_0", "fi-bcm-common", new Object[0]),
                    NumberUtil.outputData(left), NumberUtil.outputData(right)), e);
        }
        // Operands of any other type, such as Boolean, end up here.
        throw new EvalException(String.format(ResManager.loadKDString("执行加法失败[%1$s+%2$s]", "BigAdd_0", "fi-bcm-common", new Object[0]),
                NumberUtil.outputData(left), NumberUtil.outputData(right)));
    }

    @Override
    public String getName() {
        return "+";
    }

    @Override
    public SourceBuilder toMethod(FelNode node, FelContext ctx) {
        // evaluated through the interpreter only
        return InterpreterSourceBuilder.getInstance();
    }
}
