package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.AcctTypeEnum;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Reads and completes the ledger (ACCT type) formulas of a formula text. Their parameters are: org,
 * book type, account, fetch type, year, period, currency; an empty org, book type, year or period
 * takes its default.
 */
public class FormulaAnalyze {

    /**
     * Positions in an ACCT formula's parameter list: org 0, book type 1, year 4, period 5. The
     * account, fetch type and currency parameters (2, 3, 6) are never filled here.
     */
    private static final int ORG = 0;
    private static final int BOOK_TYPE = 1;
    private static final int YEAR = 4;
    private static final int PERIOD = 5;

    private FormulaAnalyze() {
    }

    /**
     * The default book type: the main book type (accounttype 1) of the ledger; empty when there is
     * none.
     */
    public static StringExpr setBookTypeDefaultValue() {
        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id,number",
                new QFilter[]{new QFilter("accounttype", "=", "1")});
        return new StringExpr(bookType == null ? "" : bookType.getString("number"));
    }

    /**
     * The default of a year or period parameter: the context's member.
     */
    public static StringExpr setFYOrPeriodDefaultValue(String number) {
        return new StringExpr(number == null ? "" : number);
    }

    /**
     * The ledger formula calls of a formula text, in the order written.
     */
    public static List<FunctionExpr> analyticFun(String formula) {
        List<FunctionExpr> exprs = new ArrayList<>();
        Expression root = ExcelFormulaPaserHelper.parse(formula);
        ExcelFormulaPaserHelper.walk(root, e -> {
            if (e instanceof FunctionExpr && isAcctFunction(((FunctionExpr) e).getFuncionName())) {
                exprs.add((FunctionExpr) e);
            }
        });
        return exprs;
    }

    /**
     * A name matches when it starts with any AcctTypeEnum name, ignoring case. A longer function
     * name that shares such a prefix also counts.
     */
    private static boolean isAcctFunction(String name) {
        String upper = name.toUpperCase(Locale.ENGLISH);
        for (AcctTypeEnum type : AcctTypeEnum.values()) {
            if (upper.startsWith(type.name.toUpperCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The formula text (with its leading "=" when it had one) with the empty org, book type, year
     * and period parameters of its ledger formulas filled: org, the default book type, year and
     * period.
     */
    public static String fillAcctTypeParam(String formula, String org, String year, String period) {
        Expression root = ExcelFormulaPaserHelper.parse(formula);
        // This is a one-element holder so the lambda can set it. The default book type is queried
        // at most once per call, on the first blank book type, and reused for every later formula.
        StringExpr[] bookType = new StringExpr[1];
        ExcelFormulaPaserHelper.walk(root, e -> {
            if (!(e instanceof FunctionExpr) || !isAcctFunction(((FunctionExpr) e).getFuncionName())) {
                return;
            }
            List<Object> params = ((FunctionExpr) e).getParameters();
            fill(params, ORG, org);
            // The book type is set only when the list already reaches index 1. No parameter is
            // ever appended.
            if (params.size() > BOOK_TYPE && isBlank(params.get(BOOK_TYPE))) {
                if (bookType[0] == null) {
                    bookType[0] = setBookTypeDefaultValue();
                }
                params.set(BOOK_TYPE, bookType[0]);
            }
            fill(params, YEAR, year);
            fill(params, PERIOD, period);
        });
        // "=" is prefixed only when the input, ignoring surrounding spaces, began with it.
        return (formula.trim().startsWith("=") ? "=" : "") + root.toString();
    }

    private static void fill(List<Object> params, int index, String value) {
        // A null value leaves the parameter unchanged. An index past the end of the list is
        // skipped, not added.
        if (params.size() > index && isBlank(params.get(index)) && value != null) {
            params.set(index, new StringExpr(value));
        }
    }

    private static boolean isBlank(Object param) {
        if (param == null) {
            return true;
        }
        String text = param instanceof StringExpr ? ((StringExpr) param).getValue() : param.toString();
        // Blank means null, only spaces, or an empty quoted string "".
        return text == null || text.trim().isEmpty() || "\"\"".equals(text.trim());
    }
}
