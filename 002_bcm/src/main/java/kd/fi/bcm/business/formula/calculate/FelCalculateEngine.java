/*
 * Registers decimal operator functions on a FEL engine, then evaluates each expression against a
 * new context that asks the provider for every variable. A variable whose value is an exception is
 * thrown out of the engine wrapped in VarException. calculate unwraps it, even when the engine has
 * nested it inside its own exceptions, so callers receive either a normalized value or an
 * exception object rather than a thrown exception.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.FelEngineImpl;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.compile.InterpreterSourceBuilder;
import kd.fi.bcm.fel.compile.SourceBuilder;
import kd.fi.bcm.fel.context.AbstractContext;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.fel.function.StableFunction;
import kd.fi.bcm.fel.function.TolerantFunction;
import kd.fi.bcm.fel.function.operator.big.BigAdd;
import kd.fi.bcm.fel.function.operator.big.BigSub;
import kd.fi.bcm.fel.parser.FelNode;

/**
 * Evaluates encoded calculation expressions on the FEL engine with exact decimal arithmetic
 * (+ - * / on BigDecimal). Each variable of an expression is asked from the variable provider; a
 * variable whose value is an exception makes the whole expression evaluate to that exception.
 */
public class FelCalculateEngine {

    private final FelEngine bigfel;
    /**
     * VarContext.get calls this each time the engine asks for a variable; this class caches
     * nothing between lookups.
     */
    private final Function<String, Value> varProvider;

    private FelCalculateEngine(Function<String, Value> varProvider) {
        this.varProvider = varProvider;
        this.bigfel = new FelEngineImpl();
        bigfel.getFunMgr().add(new BigAdd());
        bigfel.getFunMgr().add(new BigSub());
        // BigMul and BigDiv are defined below; their getName returns "*" and "/", the operator
        // names they are registered under.
        bigfel.getFunMgr().add(new BigMul());
        bigfel.getFunMgr().add(new BigDiv());
    }

    /**
     * @param varProvider gives the value of a variable by its name; null for an unknown variable
     */
    public static FelCalculateEngine engine(Function<String, Value> varProvider) {
        return new FelCalculateEngine(varProvider);
    }

    /**
     * The FEL engine with the decimal operators, for parsing the encoded expressions.
     */
    public FelEngine getBigfel() {
        return bigfel;
    }

    /**
     * The value of the expression (numbers as BigDecimal), or the exception that stopped it.
     */
    public Object calculate(String expr) {
        // A blank expression yields null, not an exception value, so callers must read null as
        // "nothing to evaluate".
        if (expr == null || expr.trim().isEmpty()) {
            return null;
        }
        try {
            // Each call gets a fresh VarContext, so nothing carries over between evaluations;
            // normalize turns integral and floating results into BigDecimal.
            return normalize(bigfel.eval(expr, new VarContext()));
        } catch (VarException e) {
            // Thrown directly from VarContext.get; its cause is the variable's own exception
            // value, and that is what the caller receives.
            return e.getCause();
        } catch (Exception e) {
            Throwable cause = e;
            // The engine may wrap the VarException inside its own exceptions, so walk the cause
            // chain, stopping at a self-referencing cause, and return the variable's exception if
            // one is found; any other failure, such as a zero divisor or a non-numeric operand,
            // comes back as the outer exception.
            while (cause.getCause() != null && cause != cause.getCause()) {
                if (cause.getCause() instanceof VarException) {
                    return cause.getCause().getCause();
                }
                cause = cause.getCause();
            }
            return e;
        }
    }

    private static Object normalize(Object v) {
        // BigDecimal and non-numbers such as strings, booleans or null pass through unchanged.
        if (v instanceof BigDecimal || !(v instanceof Number)) {
            return v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            // valueOf goes through the double's shortest decimal string, so a Double 0.1 becomes
            // 0.1 rather than its exact binary expansion.
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        // Other Number types go through long, e.g. Integer 5 becomes BigDecimal 5.
        return BigDecimal.valueOf(((Number) v).longValue());
    }

    /**
     * Carries the exception value of a variable out of the engine.
     */
    private static class VarException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        VarException(Exception cause) {
            super(cause.getMessage(), cause);
        }
    }

    /**
     * Resolves every variable through the provider.
     */
    private class VarContext extends AbstractContext {
        @Override
        public Object get(String name) {
            Value value = varProvider.apply(name);
            if (value == null) {
                return null;
            }
            Object v = value.getValue();
            if (v instanceof Exception) {
                // Thrown rather than returned, so evaluation stops at the first variable whose
                // value is an exception.
                throw new VarException((Exception) v);
            }
            return v;
        }
    }

    /**
     * Evaluates both children; a null side is replaced using convertNullObjectAsBase of the other
     * side, and the left is filled first, so a null right is filled from the already-filled left.
     */
    private static Object[] operands(FelNode node, FelContext context) {
        List<FelNode> children = node.getChildren();
        Object left = TolerantFunction.eval(context, children.get(0));
        Object right = TolerantFunction.eval(context, children.get(1));
        if (left == null) {
            left = NumberUtil.convertNullObjectAsBase(right);
        }
        if (right == null) {
            right = NumberUtil.convertNullObjectAsBase(left);
        }
        return new Object[]{left, right};
    }

    /**
     * Strings are trimmed first, so " 12 " reads as 12; a conversion failure becomes an
     * EvalException naming the whole operation with both operands, not only the bad side.
     */
    private static BigDecimal decimal(Object v, String op, Object left, Object right) {
        try {
            return NumberUtil.toBigDecimal(v instanceof CharSequence ? v.toString().trim() : v);
        } catch (RuntimeException e) {
            throw new EvalException(String.format(ResManager.loadKDString("执行运算失败[%1$s%2$s%3$s]", "FelCalculateEngine_0", "fi-bcm-business", new Object[0]),
                    NumberUtil.outputData(left), op, NumberUtil.outputData(right)), e);
        }
    }

    /**
     * Multiplication on BigDecimal; null when both sides are null.
     */
    private static class BigMul extends StableFunction {
        @Override
        public Object call(FelNode node, FelContext context) {
            Object[] o = operands(node, context);
            // When both sides are missing the result is null, not zero, so an empty product stays
            // empty.
            if (o[0] == null && o[1] == null) {
                return null;
            }
            return decimal(o[0], "*", o[0], o[1]).multiply(decimal(o[1], "*", o[0], o[1]));
        }

        @Override
        public String getName() {
            return "*";
        }

        @Override
        public SourceBuilder toMethod(FelNode node, FelContext ctx) {
            return InterpreterSourceBuilder.getInstance();
        }
    }

    /**
     * Division on BigDecimal to 34 significant digits; division by zero fails.
     */
    private static class BigDiv extends StableFunction {
        @Override
        public Object call(FelNode node, FelContext context) {
            Object[] o = operands(node, context);
            if (o[0] == null && o[1] == null) {
                return null;
            }
            // The divisor is converted and checked first; signum rather than equals is used, so
            // 0.00 also counts as zero.
            BigDecimal divisor = decimal(o[1], "/", o[0], o[1]);
            if (divisor.signum() == 0) {
                throw new EvalException(String.format(ResManager.loadKDString("除数为零[%1$s/%2$s]", "FelCalculateEngine_1", "fi-bcm-business", new Object[0]),
                        NumberUtil.outputData(o[0]), NumberUtil.outputData(o[1])));
            }
            // DECIMAL128 rounds to 34 significant digits, half-even, so 1/3 gives
            // 0.3333333333333333333333333333333333 instead of failing on a non-terminating
            // expansion.
            return decimal(o[0], "/", o[0], o[1]).divide(divisor, MathContext.DECIMAL128);
        }

        @Override
        public String getName() {
            return "/";
        }

        @Override
        public SourceBuilder toMethod(FelNode node, FelContext ctx) {
            return InterpreterSourceBuilder.getInstance();
        }
    }
}
