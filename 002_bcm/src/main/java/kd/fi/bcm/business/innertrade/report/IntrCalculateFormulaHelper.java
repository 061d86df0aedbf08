/*
 * Rewrites the formula of each formula field in a merge context before the formula is calculated.
 * Each formula is parsed into an expression tree and walked bottom-up, and selected function calls
 * get parameters filled from the context's scenario, year, period, buyer and check settings, or
 * get fixed placeholder tokens. The rewritten text replaces the field's formula, and the fields
 * are then grouped by formula sequence in ascending key order.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

import org.apache.commons.lang3.StringUtils;

public class IntrCalculateFormulaHelper {


    /**
     * Matching against this set is done case-insensitively by streaming over it, so the set's
     * hashing is not used for lookups.
     */
    private static final Set<String> INTR_FORMULA = Sets.newHashSet(FormulaEnum.Gev.getCode(),
            FormulaEnum.Lyv.getCode(), FormulaEnum.Dvb.getCode(), FormulaEnum.Pn.getCode(), FormulaEnum.Mf.getCode());


    public static Map<Integer, List<IntrField>> handleFormula(IntrMergeContext ctx) throws Exception {
        for (IntrField field : ctx.getFormulaFieldList()) {
            // The callback sees only non-operator nodes, and nested calls are rewritten before the
            // call that contains them.
            Expression expression = walkExpress(ExcelFormulaPaserHelper.parse(field.getFormula()), fun -> {
                if (fun instanceof FunctionExpr) {
                    String funcName = ((FunctionExpr) fun).getFuncionName();
                    if (FormulaEnum.Esp.getCode().equalsIgnoreCase(funcName)) {
                        fun = handleEsp((FunctionExpr) fun, ctx);
                    } else if (INTR_FORMULA.stream().anyMatch(e -> e.equalsIgnoreCase(funcName))) {
                        fun = handleIntrFun((FunctionExpr) fun, ctx);
                    }
                }
                return fun;
            });
            // The field's original text is overwritten, so running this twice on the same field
            // appends the row-key placeholder again.
            field.setFormula(expression.toString());
        }
        // groupingBy rejects a null key, so every field needs a non-null formula sequence. The
        // TreeMap keeps the sequences ascending, for example 1, 2, 5.
        return ctx.getFormulaFieldList().stream().collect(
                Collectors.groupingBy(IntrField::getFormulaSeq, () -> new TreeMap<>(Comparator.naturalOrder()),
                        Collectors.toList()));
    }


    /**
     * Post-order walk. Binary and unary nodes are only descended into and are never passed to
     * fDeal. Any other node first has its Expression parameters walked and replaced in its
     * parameter list, and is then handed to fDeal, whose result takes the node's place.
     */
    public static Expression walkExpress(Expression expr, Function<Expression, Expression> fDeal) {
        if (expr instanceof BinaryOperationExpr) {
            ((BinaryOperationExpr) expr).setLeft(walkExpress(((BinaryOperationExpr) expr).getLeft(), fDeal));
            ((BinaryOperationExpr) expr).setRight(walkExpress(((BinaryOperationExpr) expr).getRight(), fDeal));
        } else if (expr instanceof UnaryOperationExpr) {
            ((UnaryOperationExpr) expr).setOperand(walkExpress(((UnaryOperationExpr) expr).getOperand(), fDeal));
        } else {
            if (expr instanceof FunctionExpr) {
                List<Object> params = ((FunctionExpr) expr).getParameters();
                for (int i = 0; i < params.size(); i++) {
                    Object childExpr = params.get(i);
                    // Parameters that are not Expression instances are left as they are and are
                    // never passed to fDeal.
                    if (childExpr instanceof Expression) {
                        params.set(i, walkExpress((Expression) childExpr, fDeal));
                    }
                }
            }
            expr = fDeal.apply(expr);
        }
        return expr;
    }


    private static Expression handleIntrFun(FunctionExpr fun, IntrMergeContext ctx) {
        List<Object> paramList = fun.getParameters();
        // For this function only, the second parameter becomes "<buyer model number>@<buy field
        // number>", or an empty string when there is no check parameter or its buy field is blank.
        if (FormulaEnum.Dvb.getCode().equalsIgnoreCase(fun.getFuncionName())) {
            StringExpr param = null;
            if (ctx.getIntrCheckParam() != null && !StringUtils.isBlank(ctx.getIntrCheckParam().getBuyFieldNum())) {
                param = new StringExpr(
                        String.format("%s@%s", ctx.getBuyerExtModel().p2, ctx.getIntrCheckParam().getBuyFieldNum()));
            } else {
                param = new StringExpr("");
            }
            // With one existing parameter the add also lands at index 1. With none, it lands at
            // index 0.
            if (paramList.size() >= 2) {
                paramList.set(1, param);
            } else {
                paramList.add(param);
            }
        }
        //防止在抵消表录公式时抵消明细表特定的公式无法判断是否为本行数据
        paramList.add(new StringExpr("####ROW_KEY####"));
        fun.setParameters(paramList);
        return fun;
    }

    /**
     * Reads and writes parameter indexes 2 to 6 directly, so the call must already have at least
     * seven parameters. A blank scenario takes the context scenario's number, and indexes 5 and 6
     * always become shareholder and investment placeholders.
     */
    private static Expression handleEsp(FunctionExpr fun, IntrMergeContext ctx) {
        List<Object> paramList = fun.getParameters();
        if (StringUtils.isBlank(handelParam(paramList.get(2)))) {
            paramList.set(2, new StringExpr(ctx.getParam().getScenario().p2));
        }
        paramList.set(5, new StringExpr("####SHAREHOLDER####"));
        paramList.set(6, new StringExpr("####INVEST####"));
        // Both tokens are read before any replacement, so the last-year or last-period test below
        // sees the text the user wrote.
        String fyNum = handelParam(paramList.get(3));
        String periodNum = handelParam(paramList.get(4));
        // 本年 /本期
        if ("CurrentYear".equals(fyNum) || StringUtils.isBlank(fyNum)) {
            paramList.set(3, new StringExpr(ctx.getParam().getYear().p2));
        }
        if ("CurrentPeriod".equals(periodNum) || StringUtils.isBlank(periodNum)) {
            paramList.set(4, new StringExpr(ctx.getParam().getPeriod().p2));
        }

        // 上年/上期
        if ("LastYear".equals(fyNum) || "LastPeriod".equals(periodNum)) {
            Tuple<Long, Long> yearAndPeriod = InvElimGenerateService.cvtPeriodAndYear(ctx.getParam().getModel().p1,
                    ctx.getParam().getScenario().p1, ctx.getParam().getYear().p1,
                    ctx.getParam().getPeriod().p1, fyNum, periodNum);
            paramList.set(3, new StringExpr(MemberReader.findFyMemberById(ctx.getParam().getModel().p1, yearAndPeriod.item1).getNumber()));
            paramList.set(4, new StringExpr(MemberReader.findPeriodMemberById(ctx.getParam().getModel().p1, yearAndPeriod.item2).getNumber()));
        }
        fun.setParameters(paramList);
        return fun;
    }

    /**
     * Null becomes an empty string. Otherwise the text is trimmed and every double quote is
     * removed, so a parameter printing as "CurrentYear" in quotes compares equal to the bare word.
     */
    protected static String handelParam(Object p) {
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }
}
