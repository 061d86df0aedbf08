// Stand-in for the host platform's OLAP expression evaluation: FEL expressions over cells, with
// v('Dim@Member,...'[, default]) reading the cell at the current point with those members, missing
// cells as null (+ and - take null as 0 unless both are null; *, / and division by 0 give null),
// round(x, scale), abs(x), and members written bare (Account.A1 or A@A1) read as v('...').
package kd.bos.olap.server;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.FelEngineImpl;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.context.Var;
import kd.fi.bcm.fel.function.CommonFunction;
import kd.fi.bcm.fel.parser.FelNode;

final class FelCalc {

    /** The marker the engine puts in a message about an expression it cannot read. */
    static final String PARSE_ERROR = "#DragonEngineException1000";

    private static final Pattern V_LITERAL = Pattern.compile("\\bv\\s*\\(\\s*(['\"])(.*?)\\1");

    private static final Pattern BARE_MEMBER = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*[.@]\\s*([A-Za-z0-9_\\u4e00-\\u9fa5]+)");

    private final Cube cube;

    private final FelEngine engine = new FelEngineImpl();

    /** The point v() reads relative to, and the measure it reads. */
    private Map<String, String> point = new HashMap<>();

    private String measure;

    private final Map<String, Object> variables = new HashMap<>();

    FelCalc(Cube cube) {
        this.cube = cube;
        engine.addFun(new Fn("v", this::v));
        engine.addFun(new Fn("+", args -> args.length == 1 ? num(args[0]) : add(args[0], args[1], false)));
        engine.addFun(new Fn("-", args -> args.length == 1 ? negate(args[0]) : add(args[0], args[1], true)));
        engine.addFun(new Fn("*", args -> arith(args[0], args[1], BigDecimal::multiply)));
        engine.addFun(new Fn("/", args -> arith(args[0], args[1],
                (a, b) -> b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL128))));
        engine.addFun(new Fn("round", args -> args[0] == null ? null
                : num(args[0]).setScale(args.length > 1 ? num(args[1]).intValue() : 0, RoundingMode.HALF_UP)));
        engine.addFun(new Fn("abs", args -> args[0] == null ? null : num(args[0]).abs()));
    }

    /** Parses an expression (members written bare read as v('...')). */
    FelNode parse(String expression) {
        String fel = toFel(expression);
        try {
            return engine.parse(fel);
        } catch (RuntimeException e) {
            // the engine's own message is the one reported: no cause below it
            throw new IllegalArgumentException(String.format("%s cannot read the expression [%s]: %s", PARSE_ERROR, expression,
                    e.getCause() != null ? e.getCause() : e));
        }
    }

    /** The member combinations v('...') reads with literal text, in order. */
    List<Map<String, String>> literalReferences(String expression) {
        List<Map<String, String>> refs = new ArrayList<>();
        Matcher m = V_LITERAL.matcher(toFel(expression));
        while (m.find()) {
            refs.add(cube.members(m.group(2)));
        }
        return refs;
    }

    /** Evaluates at a point, v() reading that measure; named variables as given. */
    Object eval(FelNode node, Map<String, String> point, String measure, Map<String, Object> variables) {
        this.point = point;
        this.measure = measure;
        this.variables.clear();
        this.variables.putAll(variables);
        try {
            return node.eval(new Context());
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(String.format("Expression [%s] failed at %s: %s", node.getText(), point, e), e);
        }
    }

    private Object v(Object[] args) {
        if (args == null || args.length == 0 || args[0] == null) {
            throw new IllegalArgumentException("v() needs the members to read, as 'Dim@Member,...'");
        }
        Map<String, String> at = new LinkedHashMap<>(point);
        at.putAll(cube.members(args[0].toString()));
        Object value = cube.read(at, measure);
        if (value == null && args.length > 1 && args[1] != null) {
            return args[1] instanceof Number ? num(args[1]) : args[1];
        }
        return value;
    }

    /** Member references written without v(): Dim.Member or Dim@Member of a dimension the cube has. */
    private String toFel(String expression) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if (c == '\'' || c == '"') {
                int end = expression.indexOf(c, i + 1);
                end = end < 0 ? expression.length() : end + 1;
                out.append(expression, i, end);
                i = end;
                continue;
            }
            int next = nextQuote(expression, i);
            String plain = expression.substring(i, next);
            Matcher m = BARE_MEMBER.matcher(plain);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                boolean call = plain.substring(m.end()).trim().startsWith("(");
                if (!call && cube.isDimension(m.group(1))) {
                    m.appendReplacement(sb, Matcher.quoteReplacement("v('" + m.group(1) + "@" + m.group(2) + "')"));
                }
            }
            m.appendTail(sb);
            out.append(sb);
            i = next;
        }
        return out.toString();
    }

    private static int nextQuote(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            if (s.charAt(i) == '\'' || s.charAt(i) == '"') {
                return i;
            }
        }
        return s.length();
    }

    static BigDecimal num(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number || o instanceof CharSequence) {
            return new BigDecimal(o.toString().trim());
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        throw new IllegalArgumentException("Not a number: " + o);
    }

    private static Object negate(Object o) {
        return o == null ? null : num(o).negate();
    }

    private static Object add(Object a, Object b, boolean subtract) {
        if (a == null && b == null) {
            return null;
        }
        if (!subtract && (isText(a) || isText(b))) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        BigDecimal x = a == null ? BigDecimal.ZERO : num(a);
        BigDecimal y = b == null ? BigDecimal.ZERO : num(b);
        return subtract ? x.subtract(y) : x.add(y);
    }

    private static boolean isText(Object o) {
        if (!(o instanceof CharSequence)) {
            return false;
        }
        try {
            new BigDecimal(o.toString().trim());
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static Object arith(Object a, Object b, BiFunction<BigDecimal, BigDecimal, BigDecimal> op) {
        return a == null || b == null ? null : op.apply(num(a), num(b));
    }

    /** A FEL function over evaluated arguments. */
    private static final class Fn extends CommonFunction {

        private final String name;

        private final java.util.function.Function<Object[], Object> body;

        Fn(String name, java.util.function.Function<Object[], Object> body) {
            this.name = name;
            this.body = body;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object call(Object[] arguments) {
            return body.apply(arguments == null ? new Object[0] : arguments);
        }
    }

    /** Names in an expression: the variables given, any other name is an error. */
    private final class Context implements FelContext {

        @Override
        public Object get(String name) {
            if (variables.containsKey(name)) {
                return variables.get(name);
            }
            throw new IllegalArgumentException(String.format("Unknown name [%s] in the expression", name));
        }

        @Override
        public void set(String name, Object value) {
            variables.put(name, value);
        }

        @Override
        public Var getVar(String name) {
            return variables.containsKey(name) ? new Var(name, variables.get(name)) : null;
        }

        @Override
        public void setVar(Var var) {
            variables.put(var.getName(), var.getValue());
        }
    }
}
