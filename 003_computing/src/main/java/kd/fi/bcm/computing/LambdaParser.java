package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.exception.BizRuleException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 计算表达式解析：把“左边=右边”形式的表达式拆成取数目标（成员组合）和右边的FEL表达式。
 * <p>
 * 左边可写成 v('Account@A,Entity@E') 或 Account.A；右边的成员引用（如 Account.B、Account@B）
 * 改写成 v('Account@B')，其余（数字、运算符、函数、v(...)、字符串）原样保留。
 * 维度与成员之间的 '.' 统一为 '@'。
 */
public class LambdaParser {

    private LambdaParser() {
    }

    /**
     * E.g. "Account.A = Account.B * 2" gives ("Account@A", "v('Account@B') * 2").
     */
    public static Pair<String, String> parseExpression(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new BizRuleException(ResManager.loadKDString("计算表达式为空。", "LambdaParser_0", "fi-bcm-computing", new Object[0]));
        }
        // Only the first assignment splits the text, so comparisons such as ">=" later on the
        // right stay part of the FEL expression.
        int eq = findAssign(expression);
        if (eq < 0) {
            throw new BizRuleException(String.format(ResManager.loadKDString("计算表达式[%s]缺少赋值符号'='。",
                    "LambdaParser_1", "fi-bcm-computing", new Object[0]), expression));
        }
        String left = expression.substring(0, eq).trim();
        String right = expression.substring(eq + 1).trim();
        if (left.isEmpty() || right.isEmpty()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("计算表达式[%s]的左边或右边为空。",
                    "LambdaParser_2", "fi-bcm-computing", new Object[0]), expression));
        }
        return Pair.of(normalizeMembers(unwrapV(left)), rewriteRight(right));
    }

    /**
     * The first '=' outside quotes that is not part of ==, !=, <= or >=.
     */
    private static int findAssign(String s) {
        char quote = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A quote ends at the next same quote character; backslashes are not taken as escapes.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
                continue;
            }
            if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '=') {
                // At either end the missing neighbour is read as a space, so a leading or trailing
                // '=' still counts as the assignment.
                char prev = i > 0 ? s.charAt(i - 1) : ' ';
                char next = i + 1 < s.length() ? s.charAt(i + 1) : ' ';
                if (next == '=' || prev == '=' || prev == '!' || prev == '<' || prev == '>') {
                    continue;
                }
                return i;
            }
        }
        return -1;
    }

    private static String unwrapV(String left) {
        // More than five characters means at least one character inside the quotes, so "v('')"
        // stays as written.
        if (left.length() > 5 && (left.startsWith("v('") && left.endsWith("')") || left.startsWith("v(\"") && left.endsWith("\")"))) {
            return left.substring(3, left.length() - 2).trim();
        }
        return left;
    }

    /**
     * "Account.A,E@X" becomes "Account@A,E@X": in each comma part without '@', the first '.' joins
     * dimension and member.
     */
    static String normalizeMembers(String members) {
        List<String> parts = new ArrayList<>();
        for (String part : members.split(",")) {
            String p = part.trim();
            if (p.indexOf('@') < 0 && p.indexOf('.') > 0) {
                p = p.replaceFirst("\\.", "@");
            }
            parts.add(p);
        }
        return String.join(",", parts);
    }

    private static String rewriteRight(String right) {
        StringBuilder sb = new StringBuilder(right.length() + 16);
        int i = 0;
        int n = right.length();
        while (i < n) {
            char c = right.charAt(i);
            if (c == '\'' || c == '"') {
                int end = right.indexOf(c, i + 1);
                // An unclosed quote copies the rest of the text unchanged.
                end = end < 0 ? n - 1 : end;
                sb.append(right, i, end + 1);
                i = end + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && isMemberChar(right.charAt(j))) {
                    j++;
                }
                String token = right.substring(i, j);
                int k = j;
                while (k < n && right.charAt(k) == ' ') {
                    k++;
                }
                // A name followed by '(' is a call and is kept as written even with dots, e.g.
                // Math.abs(x).
                boolean isCall = k < n && right.charAt(k) == '(';
                if ("v".equals(token) && isCall) {
                    int close = closingParen(right, k);
                    String inner = right.substring(k + 1, close).trim();
                    sb.append("v(");
                    // Only a single quoted literal with no other matching quote inside is
                    // normalized, and it is requoted with '. Other arguments, such as v('A' + x),
                    // are copied as they are.
                    if (inner.length() > 1 && (inner.charAt(0) == '\'' || inner.charAt(0) == '"')
                            && inner.indexOf(inner.charAt(0), 1) == inner.length() - 1) {
                        sb.append('\'').append(normalizeMembers(inner.substring(1, inner.length() - 1))).append('\'');
                    } else {
                        sb.append(inner);
                    }
                    sb.append(')');
                    i = close + 1;
                    continue;
                }
                if (!isCall && (token.indexOf('.') > 0 || token.indexOf('@') > 0)) {
                    sb.append("v('").append(normalizeMembers(token)).append("')");
                } else {
                    sb.append(token);
                }
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(right.charAt(j)) || right.charAt(j) == '.')) {
                    j++;
                }
                sb.append(right, i, j);
                i = j;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static boolean isMemberChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '@';
    }

    /**
     * Starts at the opening parenthesis; parentheses inside quotes do not count.
     */
    private static int closingParen(String s, int open) {
        int depth = 0;
        char quote = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        throw new BizRuleException(String.format(ResManager.loadKDString("计算表达式[%s]的括号不匹配。",
                "LambdaParser_3", "fi-bcm-computing", new Object[0]), s));
    }
}
