/*
 * Subtraction operator of the expression language, named "-", for big numbers. It evaluates the
 * operand nodes through TolerantFunction and fills a missing operand based on the other one. The
 * result is a BigDecimal when either side counts as a float, or a BigInteger when either side
 * counts as an integer. A conversion failure, or operands of neither kind, raises an EvalException
 * that shows both values.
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
 * 减法
 *
 */
public class BigSub extends StableFunction {
    @Override
    public Object call(FelNode node, FelContext context) {
        List<FelNode> children = node.getChildren();
        if (children != null && !children.isEmpty()) {
            Object left = TolerantFunction.eval(context, children.get(0));
            Object right = null;
            if (children.size() == 1) {
                //一元减法运算：公式为-(x)时按 0-x 计算；公式为-(null)时返回null。
                if (left == null) {
                    return null;
                } else {
                    right = left;
                    // With only one child the value moves to the right side and the Integer 0
                    // becomes the left side, so the float or integer dispatch below follows the
                    // operand; for example -(2.5) is computed as 0 - 2.5.
                    left = 0;
                }
            } else {
                right = TolerantFunction.eval(context, children.get(1));
                // Left is filled first and right second, so when left starts null the right side
                // is converted from the already substituted left; if both stay null, the check
                // below returns null instead of subtracting.
                if (left == null) {
                    left = NumberUtil.convertNullObjectAsBase(right);
                }
                if (right == null) {
                    right = NumberUtil.convertNullObjectAsBase(left);
                }
                if (left == null && right == null) {
                    //左右都为null时返回null而不是0
                    return null;
                }

            }
            try {
                // Float is tested before integer, so a float on either side turns the whole
                // subtraction into BigDecimal; for example 5 - 1.5 gives 3.5, not a truncated
                // integer.
                if (BigAdd.isFloat(left) || BigAdd.isFloat(right)) {
                    BigDecimal l = NumberUtil.toBigDecimal(left);
                    BigDecimal r = NumberUtil.toBigDecimal(right);
                    return l.subtract(r);
                } else if (BigAdd.isInt(left) || BigAdd.isInt(right)) {
                    BigInteger l = NumberUtil.toBigInteger(left);
                    BigInteger r = NumberUtil.toBigInteger(right);
                    return l.subtract(r);
                }
            } catch (NumberFormatException e) {
                throw new EvalException(String.format(ResManager.loadKDString("执行减法失败[%1$s-%2$s]", "BigSub_0", "fi-bcm-common", new Object[0]), NumberUtil.outputData(left),
                        NumberUtil.outputData(right)), e);
            }
            // Reached without an exception when neither operand counts as float or integer, so no
            // numeric result can be produced.
            throw new EvalException(String.format(ResManager.loadKDString("执行减法失败[%1$s-%2$s]", "BigSub_0", "fi-bcm-common", new Object[0]), NumberUtil.outputData(left),
                    NumberUtil.outputData(right)));
        }
        // A node with no children, or a null child list, yields null.
        return null;
    }

    @Override
    public String getName() {
        return "-";
    }

    @Override
    public SourceBuilder toMethod(FelNode node, FelContext ctx) {
        // Hands back the shared interpreter builder instance rather than building source specific
        // to this operator.
        return InterpreterSourceBuilder.getInstance();
    }

}
