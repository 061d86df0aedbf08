/*
 * Rewrites acct() calls inside a check formula so that only accounts existing for an organization
 * remain. analyAcctAccount drives it: getFuncFormula parses the formula, walks binary operations
 * recursively and hands each acct call to getAnalyFormula. That method expands either a bracketed
 * account range (through analyAccounts) or a list of accounts into one acct term per existing
 * account, joined by "+". getExitAccount filters candidates against the organization's account
 * table, found through getAcctTable, and caches each org and book type's account numbers in an
 * instance map, so reusing one parser avoids repeated queries.
 */
package kd.fi.bcm.business.model.formula;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验用 Formula 解析
 */
public class AccountCheckParser {

    /**
     * Cache keyed "orgNum|bookTypeNumber" holding every account number of that org's account
     * table; filled on the first lookup of a key and never refreshed for the life of this
     * instance.
     */
    private Map<String, Set<String>> orgBookType_AccountNums = Maps.newTreeMap();

    /**
     * 获取存在的科目号码集合
     */
    public Set<String> getExitAccount(List<String> accounts, String orgNum, String bookeType) {
        // This key matches the one stored later, because getAcctTable appends the same book type
        // number (empty stays empty) after "orgNum|".
        String key = orgNum + "|" + bookeType;
        // A linked set keeps the query's number order and drops repeated candidates.
        Set<String> exitAccounts = Sets.newLinkedHashSet();
        if (orgBookType_AccountNums.get(key) == null) {
            QFilter orgFilter = new QFilter("number", "=", orgNum);
            // The organization is resolved by number first; its id drives both the base-data
            // filter and the account table lookup.
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,name", new QFilter[]{orgFilter});
            long orgid = org.getLong("id");
            QFilter qc = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgid);
            QFBuilder qf = new QFBuilder();
            StringBuilder sb = new StringBuilder();
            sb.append(orgNum).append('|');
            long tableId = getAcctTable(orgid, bookeType, sb);
            qf.clear();
            qf.add(qc);
            qf.add("accounttable", "=", Long.valueOf(tableId));
            Set<String> accountNums = Sets.newHashSet();
            // All account numbers of the table are read in number order; each is cached and, when
            // it is among the candidates, added to the result.
            DynamicObjectCollection doc = QueryServiceHelper.query("bd_accountview", "number", qf.toArray(), "number");
            for (DynamicObject object : doc) {
                accountNums.add(object.getString("number"));
                if (accounts.contains(object.getString("number"))) {
                    exitAccounts.add(object.getString("number"));
                }
            }
            orgBookType_AccountNums.put(sb.toString(), accountNums);
        } else {
            // Cache hit: the same membership test as above, so repeated candidates don't change
            // the result.
            for (String accountNum : orgBookType_AccountNums.get(key)) {
                if (accounts.contains(accountNum)) {
                    exitAccounts.add(accountNum);
                }
            }
        }
        return exitAccounts;
    }

    /**
     * Lists every account number between two bounds inclusive, treating them as decimals. Example:
     * "1001.01" to "1001.03" gives intScale 4, scale 2 and pattern "0000.00"; the bounds scale to
     * 100101 and 100103, and each step divided by 100 formats as "1001.01", "1001.02", "1001.03".
     * Bounds without a dot, such as "1001" to "1003", step by one under pattern "0000".
     */
    public static List<String> analyAccounts(String startS, String endS) {
        List<String> accounts = Lists.newArrayList();
        String[] sPFloats = startS.split("\\.");
        String[] ePFloats = endS.split("\\.");
        int sIntscale = 0;
        int eIntscale = 0;
        //最大科目小数位数
        int sscale = 0;
        int escale = 0;

        if (startS.contains(".")) {
            // Widths come from the text around the dot, so leading zeros survive through the
            // zero-padded pattern, e.g. "0101" gives intScale 4 and formats back as "0101".
            sIntscale = sPFloats[0].length();
            sscale = sPFloats[1].length();
        } else {
            sIntscale = startS.length();
        }

        if (endS.contains(".")) {
            eIntscale = ePFloats[0].length();
            escale = ePFloats[1].length();
        } else {
            eIntscale = endS.length();
        }

        // The wider of the two bounds sets both widths, so the shorter bound is padded to match.
        int scale = sscale > escale ? sscale : escale;
        int intScale = sIntscale > eIntscale ? sIntscale : eIntscale;

        double sresult = Double.parseDouble(startS);
        double eresult = Double.parseDouble(endS);

        int multiple = 1;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intScale; i++) {
            sb.append('0');
        }

        if (scale > 0) {
            sb.append('.');
        }

        for (int i = 0; i < scale; i++) {
            sresult = sresult * 10;
            eresult = eresult * 10;
            multiple = multiple * 10;
            sb.append('0');
        }

        // Rounding removes floating error left by the repeated multiply by 10.
        sresult = Math.round(sresult);
        eresult = Math.round(eresult);

        //先变成整数 , 然后递增, 包括上下限
        for (double next = sresult; next <= eresult; next++) {
            // A start above the end produces an empty list.
            DecimalFormat format = new DecimalFormat(sb.toString());

            // Dividing by multiple restores the decimal point before the pattern pads the digits.
            accounts.add(format.format(next / multiple));
        }
        return accounts;
    }

    /**
     * 获取科目表ID
     */
    public static long getAcctTable(long orgid, String bookTypeNum, StringBuilder sb) {
        // The book type id comes from the given number or, when the number is empty, from a book
        // type whose accounttype is "1"; the number, possibly empty, is appended to sb to finish
        // the cache key.
        long bookTypeId = 0;
        if (!StringUtils.isEmpty(bookTypeNum)) {
            QFilter bookTypeFilter = new QFilter("number", "=", bookTypeNum);
            // An unknown book type number stops with a business error before any row is read.
            if (!QueryServiceHelper.exists("bd_accountbookstype", new QFilter[]{bookTypeFilter})) {
                throw new KDBizException(ResManager.loadKDString("公式账簿类型编码错误，账簿类型不存在！", "AccountCheckParser_1", "fi-bcm-business", new Object[0]));
            }
            DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id,number,name", new QFilter[]{bookTypeFilter});
            bookTypeId = bookType.getLong("id");
            sb.append(bookTypeNum);
        } else {
            sb.append(bookTypeNum);
            QFilter bookTypeFilter = new QFilter("accounttype", "=", "1");
            DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id,number,name", new QFilter[]{bookTypeFilter});
            bookTypeId = bookType.getLong("id");
        }
        QFilter orgFilter = new QFilter("org.id", "=", orgid);
        QFilter bookFilter = new QFilter("bookstype.id", "=", bookTypeId);
        // The account book is found by org id and book type id; its accounttable field is the id
        // returned.
        DynamicObject book = QueryServiceHelper.queryOne(IntergrationUtil.getAccountBookMetadataNumber(), "startperiod,accounttable,periodType", new QFilter[]{orgFilter, bookFilter});
        if (book == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取账簿！", "AccountCheckParser_2", "fi-bcm-business", new Object[0]));
        }
        return book.getLong("accounttable");
    }

    /**
     * 解析 科目
     */
    public void analyAcctAccount(AbstractFormula formula) {
        // A missing orgNum parameter becomes an empty string, which is then used as the org number
        // in the lookups.
        String orgNum = formula.getParams().get("orgNum") != null ? (String) formula.getParams().get("orgNum") : "";
        String formulaStr = formula.getFormulaStr();
        formulaStr = getFuncFormula(formulaStr, orgNum);
        if (StringUtils.isNotEmpty(formulaStr)) {
            // The rewrite is stored with a leading "="; when it is empty the formula string is
            // left as it was and only a message is set.
            formula.setFormulaStr("=" + formulaStr);
        } else {
            formula.setMsg(ResManager.loadKDString("连续科目都不存在", "AccountCheckParser_3", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 公式整理
     */
    private String getAnalyFormula(String formulaStr, String orgNum) {
        // Text without "acct(" passes through unchanged.
        if (formulaStr.toLowerCase(Locale.ENGLISH).contains("acct(")) {
            // Example: "ABS(acct(...))" has acct at index 4, so funcStr becomes "ABS" and
            // formulaStr becomes "acct(...)" with the last character dropped; the end of the
            // method wraps the rewritten text back in "ABS(" and ")".
            int acctIndex = formulaStr.toLowerCase(Locale.ENGLISH).indexOf("acct");//公式函数前计算符
            String funcStr = "";
            if (acctIndex > 0) {
                funcStr = formulaStr.substring(0, acctIndex - 1);
                formulaStr = formulaStr.substring(acctIndex, formulaStr.length() - 1);
            }
            // Range form: the text before "[" is the prefix up to the opening quote, the bracket
            // holds "start,end", and the text after "]" closes the account argument and carries
            // the remaining arguments.
            if (formulaStr.contains("\"[") && formulaStr.contains("]")) {//连续科目间
                String[] strs = formulaStr.split("\\[");
                String[] strs1 = strs[1].split("\\]");
                String[] accountStrs = strs1[0].split(",");
                String startAccount = accountStrs[0];
                String endAccount = accountStrs[1];
                String startAccount_Add = "";
                // A "|" suffix on the start bound, e.g. "1001|*", is split off and appended after
                // each expanded account; the end bound's suffix is not used.
                if (startAccount.contains("|")) {
                    startAccount = accountStrs[0].split("\\|")[0];
                    endAccount = accountStrs[1].split("\\|")[0];
                    startAccount_Add = accountStrs[0].substring(startAccount.length());
                }
                String first = strs[0];
                List<String> accounts = analyAccounts(startAccount, endAccount);
                String[] formulaStrs = formulaStr.split(",");
                // The book type is the second comma piece; for " \"BT\"" (leading space, length 5)
                // the trimmed text is "\"BT\"" and substring(1, 3) yields BT, while a bare pair of
                // quotes means no book type.
                String booktype = "\"\"".equals(formulaStrs[1].trim()) ? "" : formulaStrs[1].trim().substring(1, formulaStrs[1].length() - 2);
                Set<String> exitAccounts = getExitAccount(accounts, orgNum, booktype);
                List<String> aformulas = Lists.newArrayListWithCapacity(exitAccounts.size());
                for (String exitAccount : exitAccounts) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(first);
                    sb.append(exitAccount);
                    sb.append(startAccount_Add);
                    sb.append(strs1[1]);
                    aformulas.add(sb.toString());
                }
                // When no account of the range exists, the acct call becomes empty.
                if (aformulas.size() > 0) {
                    formulaStr = String.join("+", aformulas);
                } else {
                    formulaStr = "";
                }
            } else {
                //多值组
                String[] formulaStrs = formulaStr.split(",");
                // The list form needs more than seven comma pieces: pieces 0 and 1, accounts from
                // piece 2 through the fifth from last, then four trailing arguments.
                if (formulaStrs.length > 7) {//没有连续科目 ，接口里面有维度
                    String account_lastStr = formulaStrs[formulaStrs.length - 5];
                    String lastaccount = StringUtils.remove(account_lastStr, "\"");
                    // Rewritten only when both the first and the last account pieces carry quotes;
                    // otherwise formulaStr keeps the acct text as cut above.
                    if (formulaStrs[2].contains("\"") && account_lastStr.contains("\"")) {
                        List<String> accounts = Lists.newArrayList();
                        String checkAct = "";
                        //因为有"1002.01|*"
                        if (lastaccount.contains("|")) {
                            // For "1002.01|*", checkAct becomes "|*" and every account is cut
                            // before "|"; checkAct is put back after each emitted account.
                            int index = lastaccount.indexOf('|');
                            checkAct = lastaccount.substring(index);
                            accounts.add(StringUtils.substringBefore(StringUtils.remove(formulaStrs[2].trim(), "\""), "|"));
                            for (int i = 3; i < formulaStrs.length - 5; i++) {
                                accounts.add(StringUtils.substringBefore(formulaStrs[i], "|"));
                            }
                            int endIndex = lastaccount.indexOf('|');
                            accounts.add(lastaccount.substring(0, endIndex));
                            accounts.add(lastaccount.substring(0, index));
                        } else {
                            accounts.add(formulaStrs[2].trim().substring(1));
                            for (int i = 3; i < formulaStrs.length - 5; i++) {
                                accounts.add(formulaStrs[i]);
                            }
                            accounts.add(lastaccount);
                        }
                        String accountTypeStr = formulaStrs[1].trim();
                        // Same book type rule as in the range form: an empty or bare-quote piece
                        // means no book type.
                        String bookeType = StringUtils.isEmpty(accountTypeStr) || "\"\"".equals(accountTypeStr) ? "" : accountTypeStr.substring(1, formulaStrs[1].length() - 2);
                        Set<String> exitAccounts = getExitAccount(accounts, orgNum, bookeType);
                        List<String> aformulas = Lists.newArrayListWithCapacity(exitAccounts.size());
                        for (String exitAccount : exitAccounts) {
                            StringBuilder sb = new StringBuilder();
                            // Each existing account yields pieces 0 and 1, the quoted account plus
                            // checkAct, and the four trailing pieces, so the listed accounts
                            // become one acct term each, later joined by "+".
                            sb.append(formulaStrs[0]).append(',');
                            sb.append(formulaStrs[1]).append(',');
                            sb.append('"').append(exitAccount).append(checkAct).append('"').append(',');
                            sb.append(formulaStrs[formulaStrs.length - 4]).append(',');
                            sb.append(formulaStrs[formulaStrs.length - 3]).append(',');
                            sb.append(formulaStrs[formulaStrs.length - 2]).append(',');
                            sb.append(formulaStrs[formulaStrs.length - 1]);
                            aformulas.add(sb.toString());
                        }
                        if (aformulas.size() > 0) {
                            formulaStr = String.join("+", aformulas);
                        } else {
                            formulaStr = "";
                        }
                    }
                }
            }
            // Restores the outer function around the rewritten text; an empty rewrite gives
            // funcStr followed by "()".
            if (!funcStr.isEmpty()) {
                formulaStr = funcStr + "(" + formulaStr + ")";
            }
        }
        return formulaStr;
    }

    /**
     * 公式解析
     */
    public String getFuncFormula(String formulastr, String orgNum) {
        // Binary operations recurse on each side and drop a side whose rewrite is empty. Example:
        // "acct(a)-acct(b)" with nothing left on the left returns "-(" plus the right rewrite plus
        // ")" to keep the sign, with "+" the right rewrite alone, and with both sides kept
        // "(left)op(right)".
        try {
            Expression exp = ExcelFormulaPaserHelper.parse(formulastr);
            if (exp instanceof BinaryOperationExpr) {
                Expression leftExp = ((BinaryOperationExpr) exp).getLeft();
                Expression rightExp = ((BinaryOperationExpr) exp).getRight();
                String operation = ((BinaryOperationExpr) exp).getOperation();
                String left = leftExp.toString();
                String right = rightExp.toString();
                String leftresult = getFuncFormula(left, orgNum);
                String rightresult = getFuncFormula(right, orgNum);
                if (StringUtils.isEmpty(leftresult)) {
                    return StringUtils.isEmpty(rightresult) || !"-".equals(operation) ? rightresult : "-(" + rightresult + ")";
                } else if (StringUtils.isEmpty(rightresult)) {
                    return leftresult;
                } else {
                    return "(" + leftresult + ")" + operation + "(" + rightresult + ")";
                }
            } else {
                // Only acct calls are rewritten; other functions and operands come back through
                // toString.
                if (exp instanceof FunctionExpr) {
                    if ("acct".equalsIgnoreCase(((FunctionExpr) exp).getFuncionName())) {
                        return getAnalyFormula(exp.toString(), orgNum);
                    } else {
                        return exp.toString();
                    }
                } else {
                    return exp.toString();
                }
            }
        } catch (Exception e) {
            // Every failure, including the business errors raised by the lookups, is rethrown as a
            // KDBizException carrying the full throwable text.
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }
}
