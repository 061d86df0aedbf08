package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.sheet.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.AreaFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DefaultInvestFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DespFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.EspFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetJLFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvactFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvperFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.PFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.VFormulaHandler;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 * 投资底稿公式解析: walks the formula of an investment sheet cell and lets the handler registered for
 * each function (by its name), cell reference ("REF") and cell range ("AREA") rewrite it, either
 * to float it to another line of the sheet or to resolve it for the line's shareholding relation.
 */
public class InvestFormulaParseHelper {

    /** Handlers by the upper-case name each returns from getName(). */
    private static final Map<String, AbstractFormulaHandler> registerFormulaHandler = new HashMap<>(16);
    private static final DefaultInvestFormulaHandler defaultFormulaHandler = new DefaultInvestFormulaHandler();

    static {
        // walkExpress and walkFloatExpress fetch "REF" and "AREA" by name and call them directly,
        // so handlers answering to those names must stay registered. A later handler with the same
        // upper-cased name replaces an earlier one.
        registerFormulaHandler(new VFormulaHandler());
        registerFormulaHandler(new RefFormulaHandler());
        registerFormulaHandler(new AreaFormulaHandler());
        registerFormulaHandler(new PFormulaHandler());
        registerFormulaHandler(new EspFormulaHandler());
        registerFormulaHandler(new DespFormulaHandler());
        registerFormulaHandler(new GetJLFormulaHandler());
        registerFormulaHandler(new GetinvperFormulaHandler());
        registerFormulaHandler(new GetinvactFormulaHandler());
    }

    private InvestFormulaParseHelper() {
    }

    private static void registerFormulaHandler(AbstractFormulaHandler formulaHandler) {
        registerFormulaHandler.put(formulaHandler.getName().toUpperCase(Locale.ENGLISH), formulaHandler);
    }

    /**
     * The handler registered for the function name (any case); null when none is.
     */
    public static AbstractFormulaHandler getFormulaHandler(String name) {
        return name == null ? null : registerFormulaHandler.get(name.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Null becomes "", surrounding spaces and every double quote are removed.
     */
    public static String handelParam(Object p) {
        // For example, a value with surrounding spaces such as "abc" in quotes gives abc, and a"b
        // gives ab.
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }

    /**
     * The parsed formula; a formula that can't be parsed gives a text expression telling why.
     */
    public static Expression parseFormula(String formula) {
        try {
            Expression expr = ExcelFormulaPaserHelper.parse(formula);
            // A null parse result becomes an empty text, so callers always get an expression.
            return expr == null ? new StringExpr("") : expr;
        } catch (Exception e) {
            // The failure is returned, not thrown. The message with the formula and its cause
            // becomes a text expression, so callers never see a parse exception.
            return new StringExpr(String.format(ResManager.loadKDString("公式%1$s解析失败,失败原因：%2$s", "InvestSpreadFormulaHandler_0", "fi-bcm-business", new Object[0]),
                    formula, ThrowableHelper.toString(e)));
        }
    }

    /**
     * Resolves the formula for the line: references and functions go to their handlers'
     * dealFormula; functions without a handler have their arguments walked.
     */
    public static Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(expr, exr -> {
            if (exr instanceof ReferenceExpr) {
                // Every cell reference goes to the REF handler, whatever form the reference takes.
                return registerFormulaHandler.get("REF").dealFormula(ctx, exr, line);
            }
            if (exr instanceof FunctionExpr) {
                AbstractFormulaHandler handler = getFormulaHandler(((FunctionExpr) exr).getFuncionName());
                return (handler == null ? defaultFormulaHandler : handler).dealFormula(ctx, exr, line);
            }
            // ranges, numbers and texts stay as they are
            return exr;
        });
    }

    /**
     * Floats the formula to the line: references and ranges move by the line's offset (their
     * handlers' dealFloatFormula); the arguments of every function are floated, then the
     * function's own handler may rewrite it.
     */
    public static Expression walkFloatExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(expr, exr -> {
            if (exr instanceof ReferenceExpr) {
                return registerFormulaHandler.get("REF").dealFloatFormula(ctx, exr, line);
            }
            if (exr instanceof AreaExpr) {
                return registerFormulaHandler.get("AREA").dealFloatFormula(ctx, exr, line);
            }
            if (exr instanceof FunctionExpr) {
                // The arguments are floated first. The function's own handler then gets the
                // floated call, not the original, so it sees references that have already moved.
                Expression floated = defaultFormulaHandler.dealFloatFormula(ctx, exr, line);
                AbstractFormulaHandler handler = getFormulaHandler(((FunctionExpr) exr).getFuncionName());
                return handler == null ? floated : handler.dealFloatFormula(ctx, floated, line);
            }
            return exr;
        });
    }

    /**
     * Replaces each leaf of the tree (what is no operation) by what fDeal gives for it; operations
     * are rewritten in place.
     */
    private static Expression walkExpress(Expression toModify, Function<Expression, Expression> fDeal) {
        // Only binary and unary operations are descended into. A function is a leaf here, so its
        // arguments are reached only through what fDeal does with it.
        if (toModify instanceof BinaryOperationExpr) {
            BinaryOperationExpr bin = (BinaryOperationExpr) toModify;
            // The tree is changed in place, so holders of the parsed expression see the rewrite
            // too; the returned root differs only when the root itself is a leaf.
            bin.setLeft(walkExpress(bin.getLeft(), fDeal));
            bin.setRight(walkExpress(bin.getRight(), fDeal));
        } else if (toModify instanceof UnaryOperationExpr) {
            UnaryOperationExpr unary = (UnaryOperationExpr) toModify;
            unary.setOperand(walkExpress(unary.getOperand(), fDeal));
        } else {
            toModify = fDeal.apply(toModify);
        }
        return toModify;
    }

    /**
     * A call of the function; each argument that is no expression is taken as a text (null as an
     * empty text).
     */
    public static FunctionExpr createFunctionExpr(String funcName, Object... params) {
        // For example, createFunctionExpr("V", "a", null, expr) gives V("a", "", expr): an
        // expression is kept as it is, and anything else becomes a text.
        List<Object> parameters = new ArrayList<>(params.length);
        for (Object p : params) {
            if (p instanceof Expression) {
                parameters.add(p);
            } else {
                parameters.add(new StringExpr(p == null ? "" : p.toString()));
            }
        }
        return new FunctionExpr(funcName, parameters);
    }

    /**
     * left op right, the operator given by its code: the position of the operator in
     * {@link OperationType} (6 is "&amp;", 7 is "+", which also joins texts in the calculation).
     */
    public static BinaryOperationExpr createBinaryOperationExpr(int operationType, Expression left, Expression right) {
        // The code must stay in step with the declaration order of OperationType; a code outside 0
        // to values().length - 1 throws ArrayIndexOutOfBoundsException.
        return new BinaryOperationExpr(left, OperationType.values()[operationType], right);
    }

    /**
     * The amount without trailing zeros after the decimal point (2.500 gives 2.5, 100.00 gives
     * 100); null stays null.
     */
    public static BigDecimal delTailZero(BigDecimal value) {
        if (value == null) {
            return null;
        }
        BigDecimal stripped = value.stripTrailingZeros();
        // stripTrailingZeros turns 100.00 into 1E+2 (scale -2); setting the scale to 0 brings it
        // back to a plain 100 without changing the value.
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }
}
