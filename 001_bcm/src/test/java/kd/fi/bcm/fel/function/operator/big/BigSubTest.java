/*
 * Tests the BigSub function added to a FelEngine: integers subtract to a BigInteger and decimals
 * to a BigDecimal; a null operand counts as zero of the other side's kind, while two nulls give
 * null; unary minus negates or keeps null; and text operands raise EvalException.
 */
package kd.fi.bcm.fel.function.operator.big;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.FelEngineImpl;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.exception.EvalException;

class BigSubTest {

    /**
     * Each test builds its own engine and so its own context, so variables set in one test do not
     * reach another.
     */
    private static FelEngine engine() {
        FelEngine fel = new FelEngineImpl();
        fel.addFun(new BigSub());
        return fel;
    }

    @Test
    void subtractsIntegersDecimalsAndNullOperandsThroughTheEngine() {
        FelEngine fel = engine();
        assertEquals(new BigInteger("5"), fel.eval("7-2"));
        // BigDecimal equals also compares scale, so 5.5 is checked with compareTo.
        assertEquals(0, new BigDecimal("5.5").compareTo((BigDecimal) fel.eval("7.5-2")));

        FelContext ctx = fel.getContext();
        ctx.set("x", null);
        ctx.set("y", new BigDecimal("1.25"));
        // a null operand stands for 0 of the other side's kind
        assertEquals(new BigInteger("7"), fel.eval("7-x", ctx));
        assertEquals(0, new BigDecimal("-1.25").compareTo((BigDecimal) fel.eval("x-y", ctx)));
        // both null: null, not 0
        assertNull(fel.eval("x-x", ctx));
    }

    @Test
    void unaryMinusNegatesAndKeepsNull() {
        FelEngine fel = engine();
        FelContext ctx = fel.getContext();
        // a holds an Integer 5, yet the negated result is a BigInteger.
        ctx.set("a", 5);
        ctx.set("n", null);
        assertEquals(new BigInteger("-5"), fel.eval("-(a)", ctx));
        assertNull(fel.eval("-(n)", ctx));
    }

    @Test
    void textsCannotBeSubtracted() {
        FelEngine fel = engine();
        FelContext ctx = fel.getContext();
        ctx.set("s", "abc");
        ctx.set("t", "x");
        EvalException e = assertThrows(EvalException.class, () -> fel.eval("s-t", ctx));
        // The message quotes both operands as abc-x; a text minus a number fails as well.
        assertEquals("执行减法失败[abc-x]", e.getMessage());
        assertThrows(EvalException.class, () -> fel.eval("s-1", ctx));
    }
}
