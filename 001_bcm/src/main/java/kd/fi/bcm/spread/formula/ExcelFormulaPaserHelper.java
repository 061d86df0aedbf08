/*
 * Turns formula text into a tree of expression nodes by recursive descent, and visits such trees
 * depth first. Each precedence level calls the next tighter one for its operands, so precedence
 * comes from the call chain and not from a table. One Parser holds the text and a cursor that
 * every level advances, matching tokens after skipping blanks. The binary levels loop and build
 * left-leaning trees, so 1-2-3 becomes (1-2)-3. A missing operand, a missing bracket or leftover
 * text raises IllegalArgumentException, which reports the cursor position.
 */
package kd.fi.bcm.spread.formula;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/**
 * Parses a spreadsheet formula (a leading "=" is allowed) into an expression tree, and walks a
 * tree. Operators from loosest to tightest: comparisons (= &lt;&gt; &lt; &gt; &lt;= &gt;=), &amp;,
 * + -, * /, ^, a sign, %; operands are numbers, "texts", function calls NAME(args), cell
 * references ($)A(\$)1, areas A1:B2, bracketed expressions and bare names.
 */
public class ExcelFormulaPaserHelper {

    private ExcelFormulaPaserHelper() {
    }

    /** The tree of a formula; IllegalArgumentException for a formula that cannot be parsed. */
    public static Expression parse(String formula) {
        if (formula == null) {
            throw new IllegalArgumentException("formula is null");
        }
        // Only one leading "=" is removed after trimming, so "==1" leaves "=1", and primary
        // rejects that "=" as unexpected.
        String text = formula.trim();
        if (text.startsWith("=")) {
            text = text.substring(1);
        }
        Parser p = new Parser(text);
        Expression e = p.comparison();
        // Every level stops at the first character it cannot use, so this check turns leftovers
        // such as the 2 of "1 2" into an error instead of dropping them.
        p.skipBlanks();
        if (!p.atEnd()) {
            throw p.error("unexpected '" + p.peek() + "'");
        }
        return e;
    }

    /** Calls the handler for every node, parents before children, function arguments included. */
    public static void walk(Expression exp, IExpressionHandler handler) {
        // A null node ends its branch, so a missing operand is skipped and does not fail the walk.
        if (exp == null) {
            return;
        }
        handler.handle(exp);
        if (exp instanceof BinaryOperationExpr) {
            walk(((BinaryOperationExpr) exp).getLeft(), handler);
            walk(((BinaryOperationExpr) exp).getRight(), handler);
        } else if (exp instanceof UnaryOperationExpr) {
            walk(((UnaryOperationExpr) exp).getOperand(), handler);
        } else if (exp instanceof FunctionExpr) {
            // Parameters can hold plain values put in place of arguments, and only the Expression
            // ones are visited.
            for (Object p : ((FunctionExpr) exp).getParameters()) {
                if (p instanceof Expression) {
                    walk((Expression) p, handler);
                }
            }
        }
    }

    /** A recursive-descent parser over one formula text. */
    private static final class Parser {

        private final String s;
        /**
         * Index of the next unread character; nameOrReference and reference move it back when they
         * retry.
         */
        private int i;

        Parser(String s) {
            this.s = s;
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(String.format("formula [%s] at %d: %s", s, i, msg));
        }

        boolean atEnd() {
            return i >= s.length();
        }

        char peek() {
            return s.charAt(i);
        }

        void skipBlanks() {
            while (!atEnd() && Character.isWhitespace(peek())) {
                i++;
            }
        }

        /**
         * Blanks before the token are consumed even when the token is absent.
         */
        boolean take(String token) {
            skipBlanks();
            if (s.startsWith(token, i)) {
                i += token.length();
                return true;
            }
            return false;
        }

        Expression comparison() {
            Expression left = concat();
            while (true) {
                skipBlanks();
                String op = null;
                // Two-character operators are tried first so that "<=" is not read as "<" then
                // "=". Chains lean left, so 1<2=TRUE compares (1<2) with TRUE.
                for (String candidate : new String[] {"<>", "<=", ">=", "=", "<", ">"}) {
                    if (s.startsWith(candidate, i)) {
                        op = candidate;
                        break;
                    }
                }
                if (op == null) {
                    return left;
                }
                i += op.length();
                left = new BinaryOperationExpr(left, OperationType.binaryOf(op), concat());
            }
        }

        Expression concat() {
            Expression left = additive();
            while (take("&")) {
                left = new BinaryOperationExpr(left, OperationType.CONCAT, additive());
            }
            return left;
        }

        Expression additive() {
            Expression left = term();
            while (true) {
                // A "-" here is subtraction, while a "-" where an operand is expected is left to
                // unary, so 1--2 is 1 minus NEG 2.
                if (take("+")) {
                    left = new BinaryOperationExpr(left, OperationType.ADD, term());
                } else if (take("-")) {
                    left = new BinaryOperationExpr(left, OperationType.SUB, term());
                } else {
                    return left;
                }
            }
        }

        Expression term() {
            Expression left = power();
            while (true) {
                if (take("*")) {
                    left = new BinaryOperationExpr(left, OperationType.MUL, power());
                } else if (take("/")) {
                    left = new BinaryOperationExpr(left, OperationType.DIV, power());
                } else {
                    return left;
                }
            }
        }

        /**
         * Power sits above a sign, so -2^2 parses as (-2)^2, and it chains left, so 2^3^2 is
         * (2^3)^2. A right operand may carry its own sign, as in 2^-1.
         */
        Expression power() {
            Expression left = unary();
            while (take("^")) {
                left = new BinaryOperationExpr(left, OperationType.POW, unary());
            }
            return left;
        }

        Expression unary() {
            if (take("-")) {
                return new UnaryOperationExpr(OperationType.NEG, unary());
            }
            if (take("+")) {
                return new UnaryOperationExpr(OperationType.POS, unary());
            }
            Expression e = primary();
            // Percent is a postfix operator that binds tighter than a sign: -50% is
            // NEG(PERCENT(50)), and 50%% applies it twice.
            while (take("%")) {
                e = new UnaryOperationExpr(OperationType.PERCENT, e);
            }
            return e;
        }

        Expression primary() {
            skipBlanks();
            if (atEnd()) {
                throw error("operand expected");
            }
            char c = peek();
            if (c == '(') {
                i++;
                // A bracketed expression restarts at the loosest level and returns the inner node
                // itself, so the tree keeps no bracket node and written text must regain its
                // brackets from precedence.
                Expression e = comparison();
                if (!take(")")) {
                    throw error("')' expected");
                }
                return e;
            }
            if (c == '"') {
                return new StringExpr(string());
            }
            if (Character.isDigit(c) || c == '.') {
                return number();
            }
            if (c == '$' || Character.isLetter(c) || c == '_') {
                return nameOrReference();
            }
            throw error("unexpected '" + c + "'");
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            // Skips the opening quote. A doubled quote stands for one quote, so "a""b" yields a"b,
            // and text without a closing quote is an error.
            i++;
            while (true) {
                if (atEnd()) {
                    throw error("unclosed text");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    if (!atEnd() && peek() == '"') {
                        sb.append('"');
                        i++;
                    } else {
                        return sb.toString();
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        Expression number() {
            int start = i;
            while (!atEnd() && (Character.isDigit(peek()) || peek() == '.')) {
                i++;
            }
            if (!atEnd() && (peek() == 'e' || peek() == 'E')) {
                // An exponent counts only with at least one digit after the e and an optional
                // sign. Otherwise the cursor goes back to the e, so in "2e" the number is 2 and
                // the e is left unread.
                int mark = i;
                i++;
                if (!atEnd() && (peek() == '+' || peek() == '-')) {
                    i++;
                }
                if (!atEnd() && Character.isDigit(peek())) {
                    while (!atEnd() && Character.isDigit(peek())) {
                        i++;
                    }
                } else {
                    i = mark;
                }
            }
            return new NumberExpr(s.substring(start, i));
        }

        Expression nameOrReference() {
            int start = i;
            // A cell reference is tried first. LOG10 reads as column LOG and row 10, but a
            // following "(" makes it a function name, so the cursor goes back to start.
            ReferenceExpr ref = reference();
            if (ref != null) {
                int afterRef = i;
                if (take(":")) {
                    skipBlanks();
                    ReferenceExpr last = reference();
                    if (last != null) {
                        return new AreaExpr(ref, last);
                    }
                    // A ":" after a reference must be followed by another reference, so "A1:SUM"
                    // fails.
                    throw error("area end expected");
                }
                i = afterRef;
                skipBlanks();
                if (atEnd() || peek() != '(') {
                    return ref;
                }
                i = start;
            }
            // After the first character, names may hold digits, dots and $, which covers text that
            // reference refused, such as A1B.
            while (!atEnd() && (Character.isLetterOrDigit(peek()) || peek() == '_' || peek() == '.' || peek() == '$')) {
                i++;
            }
            String name = s.substring(start, i);
            if (take("(")) {
                List<Object> args = new ArrayList<>(4);
                if (!take(")")) {
                    do {
                        skipBlanks();
                        // An empty slot between commas or before ")" becomes an empty text, so
                        // IF(A1,,2) has three arguments with "" in the middle.
                        if (!atEnd() && (peek() == ',' || peek() == ')')) {
                            args.add(new StringExpr(""));
                        } else {
                            args.add(comparison());
                        }
                    } while (take(","));
                    if (!take(")")) {
                        throw error("')' expected");
                    }
                }
                return new FunctionExpr(name, args);
            }
            return new NameExpr(name);
        }

        /** A cell reference at the position, or null (position unchanged) when there is none. */
        ReferenceExpr reference() {
            // A $ before the letters fixes the column and one before the digits fixes the row:
            // $B$2 gives column B and row 2, both absolute.
            int start = i;
            boolean colRel = true;
            boolean rowRel = true;
            if (!atEnd() && peek() == '$') {
                colRel = false;
                i++;
            }
            int letters = i;
            while (!atEnd() && peek() < 128 && Character.isLetter(peek())) {
                i++;
            }
            String col = s.substring(letters, i);
            if (!atEnd() && peek() == '$') {
                rowRel = false;
                i++;
            }
            int digits = i;
            while (!atEnd() && Character.isDigit(peek())) {
                i++;
            }
            String row = s.substring(digits, i);
            boolean continues = !atEnd() && (Character.isLetterOrDigit(peek()) || peek() == '_' || peek() == '.');
            // Only one to three ASCII letters plus at least one digit, not run on by a letter,
            // digit, "_" or ".", make a reference, so ABCD1, A1B and A1.5 fall back to names. A
            // row too long for int makes parseInt throw NumberFormatException, which is itself an
            // IllegalArgumentException.
            if (col.isEmpty() || col.length() > 3 || row.isEmpty() || continues) {
                i = start;
                return null;
            }
            return ReferenceExpr.of(col, Integer.parseInt(row), rowRel, colRel);
        }
    }
}
