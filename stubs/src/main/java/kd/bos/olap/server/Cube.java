// Stand-in for the host platform's OLAP cube: one model's cells, each a combination of dimension
// members holding measure values; dynamically calculated parents read as the weighted sum of their
// children; selects group and sum, computing commands evaluate FEL lambdas and aggregations.
package kd.bos.olap.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.olap.dataSources.AbstractExpressionItem;
import kd.bos.olap.dataSources.AggAxis;
import kd.bos.olap.dataSources.AggExpressionItem;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MultiDimensionAggExpressionItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.fi.bcm.fel.parser.FelNode;

public class Cube {

    private static final Pattern V_CALL = Pattern.compile("^v\\s*\\(\\s*(['\"])(.*)\\1\\s*\\)$");

    private static final Pattern MEASURE_REF = Pattern.compile("\\[__Measures__\\.([A-Za-z0-9_]+)\\]");

    private final String name;

    /** Dimension number to short number ("" for none), in the order the cube learnt them. */
    private final LinkedHashMap<String, String> dimensions = new LinkedHashMap<>();

    /** Dimension, parent, child to the factor the child adds to the parent with. */
    private final Map<String, Map<String, LinkedHashMap<String, BigDecimal>>> factors = new HashMap<>();

    private final Map<String, Map<String, MemberStorageTypes>> storage = new HashMap<>();

    private String readonlyExpression;

    private final Set<String> readonlyMeasures = new HashSet<>();

    private FelCalc readonlyCalc;

    private FelNode readonlyNode;

    /** Cells: members by dimension (sorted, no nulls) to measure values (measures upper case). */
    private final LinkedHashMap<Map<String, String>, Map<String, Object>> cells = new LinkedHashMap<>();

    public Cube(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // ---------------------------------------------------------------- outline

    public synchronized void addDimension(String number, String shortNumber) {
        dimensions.put(number, shortNumber == null ? "" : shortNumber);
    }

    /** The dimension number of a number or short number; an unknown name as it is. */
    public synchronized String dimension(String nameOrShort) {
        String n = nameOrShort.trim();
        if (dimensions.containsKey(n)) {
            return n;
        }
        for (Map.Entry<String, String> e : dimensions.entrySet()) {
            if (e.getValue().equals(n)) {
                return e.getKey();
            }
        }
        return n;
    }

    synchronized boolean isDimension(String nameOrShort) {
        return dimensions.containsKey(dimension(nameOrShort));
    }

    /** Members written "Dim@Member,Dim.Member,..." (dimension numbers or short numbers). */
    synchronized Map<String, String> members(String combination) {
        Map<String, String> members = new LinkedHashMap<>();
        for (String part : combination.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            int at = p.indexOf('@');
            if (at < 0) {
                at = p.indexOf('.');
            }
            if (at <= 0 || at == p.length() - 1) {
                throw new IllegalArgumentException(String.format("%s cannot read the member [%s] in [%s]; write Dim@Member",
                        FelCalc.PARSE_ERROR, p, combination));
            }
            members.put(dimension(p.substring(0, at)), p.substring(at + 1).trim());
        }
        return members;
    }

    /** A parent with children whose storage is not Stored: read as its children's weighted sum. */
    public synchronized boolean isDynamic(String dimension, String member) {
        Map<String, LinkedHashMap<String, BigDecimal>> parents = factors.get(dimension);
        if (parents == null || parents.get(member) == null || parents.get(member).isEmpty()) {
            return false;
        }
        Map<String, MemberStorageTypes> types = storage.get(dimension);
        return types == null || types.get(member) != MemberStorageTypes.Stored;
    }

    /** Sets the children (child to factor) a parent of a dimension aggregates; empty makes it a leaf. */
    public synchronized void setChildren(String dimension, String parent, Map<String, BigDecimal> children) {
        String d = dimension(dimension);
        register(d);
        factors.computeIfAbsent(d, k -> new HashMap<>()).put(parent, new LinkedHashMap<>(children));
    }

    public synchronized void setStorageType(String dimension, String member, MemberStorageTypes type) {
        storage.computeIfAbsent(dimension(dimension), k -> new HashMap<>()).put(member, type);
    }

    /** See {@link MetadataCommandInfo#setReadonlyExpression(String)}. */
    public synchronized void setReadonlyExpression(String expression) {
        readonlyExpression = expression == null || expression.trim().isEmpty() ? null : expression;
        readonlyMeasures.clear();
        readonlyNode = null;
        if (readonlyExpression != null) {
            Matcher m = MEASURE_REF.matcher(readonlyExpression);
            while (m.find()) {
                readonlyMeasures.add(measure(m.group(1)));
            }
            readonlyCalc = new FelCalc(this);
            readonlyNode = readonlyCalc.parse(MEASURE_REF.matcher(readonlyExpression).replaceAll(r -> "__m_" + measure(r.group(1))));
        }
    }

    public synchronized void apply(MetadataCommandInfo command) {
        command.getDimensions().forEach(this::addDimension);
        command.getStorageTypes().forEach((dim, types) -> types.forEach((member, type) -> setStorageType(dim, member, type)));
        command.getAggFactors().forEach((dim, parents) -> parents.forEach((parent, items) -> {
            Map<String, BigDecimal> children = new LinkedHashMap<>();
            for (AggFactorMetadataItem item : items) {
                children.put(item.getMember(), BigDecimal.valueOf(item.getFactor()));
            }
            setChildren(dim, parent, children);
        }));
        if (command.getReadonlyExpression() != null) {
            setReadonlyExpression(command.getReadonlyExpression());
        }
    }

    // ---------------------------------------------------------------- cells

    /**
     * Writes measure values into the cell at a point (members by dimension); a null value clears
     * the measure, and a cell left without values goes. A read-only cell keeps its values except
     * the measures the read-only expression reads.
     */
    public synchronized void write(Map<String, String> point, Map<String, Object> values) {
        Map<String, String> key = key(point);
        key.keySet().forEach(this::register);
        Map<String, Object> cell = cells.get(key);
        boolean readonly = cell != null && isReadonly(cell);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String measure = measure(e.getKey());
            if (readonly && !readonlyMeasures.contains(measure)) {
                continue;
            }
            Object value = value(e.getValue());
            if (value == null) {
                if (cell != null) {
                    cell.remove(measure);
                }
            } else {
                if (cell == null) {
                    cell = new LinkedHashMap<>();
                    cells.put(key, cell);
                }
                cell.put(measure, value);
            }
        }
        if (cell != null && cell.isEmpty()) {
            cells.remove(key);
        }
    }

    /**
     * The measure at a point: the stored value, summed over the cells of dimensions the point does
     * not name, a dynamic parent as its children's weighted sum; null when no cell has it.
     */
    public synchronized Object read(Map<String, String> point, String measure) {
        String m = measure(measure);
        Map<String, Map<String, BigDecimal>> expansion = new HashMap<>();
        boolean plain = true;
        for (Map.Entry<String, String> e : point.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            String dim = dimension(e.getKey());
            Map<String, BigDecimal> exp = expand(dim, e.getValue());
            expansion.put(dim, exp);
            plain &= exp.size() == 1 && exp.containsKey(e.getValue()) && exp.get(e.getValue()).compareTo(BigDecimal.ONE) == 0;
        }
        if (plain && expansion.keySet().containsAll(dimensions.keySet())) {
            Map<String, Object> cell = cells.get(key(point));
            return cell == null ? null : cell.get(m);
        }
        BigDecimal sum = null;
        Object text = null;
        for (Map.Entry<Map<String, String>, Map<String, Object>> c : cells.entrySet()) {
            Object v = c.getValue().get(m);
            if (v == null) {
                continue;
            }
            BigDecimal factor = factor(c.getKey(), expansion);
            if (factor == null) {
                continue;
            }
            if (v instanceof BigDecimal) {
                sum = sum == null ? ((BigDecimal) v).multiply(factor) : sum.add(((BigDecimal) v).multiply(factor));
            } else {
                text = v;
            }
        }
        return sum != null ? sum : text;
    }

    /**
     * Rows of a select: measures first (in order), then the selected dimensions' members. Rows group
     * the cells matching the filters by the selected dimensions, summing the other dimensions.
     */
    public synchronized List<Object[]> select(SelectCommandInfo command) {
        List<String> dims = new ArrayList<>();
        command.getDimensions().forEach(d -> dims.add(dimension(d)));
        List<String> measures = new ArrayList<>();
        command.getMeasures().forEach(ms -> measures.add(measure(ms)));
        // stored member -> the (filter member, factor) pairs it counts for, by filtered dimension
        Map<String, Map<String, List<Object[]>>> filters = new LinkedHashMap<>();
        for (DimensionFilterItem f : command.getFilter()) {
            String dim = dimension(f.getName());
            Map<String, List<Object[]>> covers = filters.computeIfAbsent(dim, k -> new HashMap<>());
            for (String member : f.getValues()) {
                if (command.getExcludeDynamicCalcResult() && isDynamic(dim, member)) {
                    continue;
                }
                expand(dim, member).forEach((stored, factor) ->
                        covers.computeIfAbsent(stored, k -> new ArrayList<>()).add(new Object[] {member, factor}));
            }
        }
        LinkedHashMap<List<String>, Object[]> rows = new LinkedHashMap<>();
        for (Map.Entry<Map<String, String>, Map<String, Object>> c : cells.entrySet()) {
            Map<String, String> key = c.getKey();
            List<List<Object[]>> choices = new ArrayList<>();
            boolean matches = true;
            for (Map.Entry<String, Map<String, List<Object[]>>> f : filters.entrySet()) {
                List<Object[]> covered = f.getValue().get(key.get(f.getKey()));
                if (covered == null) {
                    matches = false;
                    break;
                }
            }
            if (!matches) {
                continue;
            }
            for (String dim : dims) {
                if (filters.containsKey(dim)) {
                    choices.add(filters.get(dim).get(key.get(dim)));
                } else {
                    choices.add(unfiltered(dim, key.get(dim), command.getIncludeDynamicMemberWhenNullFilter()));
                }
            }
            BigDecimal base = BigDecimal.ONE;
            for (Map.Entry<String, Map<String, List<Object[]>>> f : filters.entrySet()) {
                if (!dims.contains(f.getKey())) {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Object[] cover : f.getValue().get(key.get(f.getKey()))) {
                        sum = sum.add((BigDecimal) cover[1]);
                    }
                    base = base.multiply(sum);
                }
            }
            for (List<Object[]> combination : product(choices)) {
                List<String> group = new ArrayList<>();
                BigDecimal factor = base;
                for (Object[] choice : combination) {
                    group.add((String) choice[0]);
                    factor = factor.multiply((BigDecimal) choice[1]);
                }
                for (int i = 0; i < measures.size(); i++) {
                    Object v = c.getValue().get(measures.get(i));
                    if (v == null) {
                        continue;
                    }
                    Object[] row = rows.computeIfAbsent(group, g -> new Object[measures.size()]);
                    if (v instanceof BigDecimal) {
                        BigDecimal add = ((BigDecimal) v).multiply(factor);
                        row[i] = row[i] instanceof BigDecimal ? ((BigDecimal) row[i]).add(add) : add;
                    } else if (row[i] == null) {
                        row[i] = v;
                    }
                }
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (Map.Entry<List<String>, Object[]> r : rows.entrySet()) {
            if (command.getTop() > 0 && result.size() >= command.getTop()) {
                break;
            }
            Object[] row = new Object[measures.size() + dims.size()];
            System.arraycopy(r.getValue(), 0, row, 0, measures.size());
            for (int i = 0; i < dims.size(); i++) {
                row[measures.size() + i] = r.getKey().get(i);
            }
            result.add(row);
        }
        return result;
    }

    /** The dimension numbers of a select, in the order its rows give them. */
    public synchronized List<String> dimensions(List<String> names) {
        List<String> dims = new ArrayList<>();
        names.forEach(n -> dims.add(dimension(n)));
        return dims;
    }

    // ---------------------------------------------------------------- computing

    /** Runs a computing command's expressions in order, each seeing what the ones before wrote. */
    public synchronized void compute(ComputingCommandInfo command) {
        String measure = command.getMainMeaName() == null || command.getMainMeaName().isEmpty() ? "FMONEY" : command.getMainMeaName();
        Map<String, List<String>> filter = new LinkedHashMap<>();
        for (DimensionFilterItem f : command.getFilter()) {
            filter.computeIfAbsent(dimension(f.getName()), k -> new ArrayList<>()).addAll(f.getValues());
        }
        Map<String, Object> fixed = new LinkedHashMap<>();
        command.getFixedMeasures().forEach(e -> fixed.put(e.getKey(), e.getValue()));
        for (AbstractExpressionItem item : command.getExpressionItems()) {
            if (item instanceof FelLambdaExpressionItem) {
                lambda(filter, (FelLambdaExpressionItem) item, measure, fixed);
            } else if (item instanceof MultiDimensionAggExpressionItem) {
                aggregate(filter, (MultiDimensionAggExpressionItem) item, measure, fixed);
            } else {
                throw new IllegalArgumentException("The cube cannot compute " + item);
            }
        }
    }

    /**
     * target = expression at every point of the scope: the filtered dimensions' members, times the
     * member combinations of the other dimensions found in the cells the expression reads or writes.
     */
    private void lambda(Map<String, List<String>> filter, FelLambdaExpressionItem item, String measure, Map<String, Object> fixed) {
        if (item.getExpressLeft() == null || item.getExpression() == null) {
            throw new IllegalArgumentException(FelCalc.PARSE_ERROR + " an expression needs a target and a right side: " + item);
        }
        String leftText = item.getExpressLeft().trim();
        Matcher vm = V_CALL.matcher(leftText);
        Map<String, String> left = members(vm.matches() ? vm.group(2) : leftText);
        FelCalc calc = new FelCalc(this);
        FelNode node = calc.parse(item.getExpression());
        List<Map<String, String>> drivers = new ArrayList<>();
        drivers.add(left);
        for (Map<String, String> ref : calc.literalReferences(item.getExpression())) {
            Map<String, String> d = new LinkedHashMap<>(left);
            d.putAll(ref);
            drivers.add(d);
        }
        List<String> dense = new ArrayList<>();
        for (String dim : filter.keySet()) {
            if (!left.containsKey(dim)) {
                dense.add(dim);
            }
        }
        List<String> free = new ArrayList<>();
        for (String dim : dimensions.keySet()) {
            if (!filter.containsKey(dim) && !left.containsKey(dim)) {
                free.add(dim);
            }
        }
        Set<Map<String, String>> combos = new LinkedHashSet<>();
        if (free.isEmpty()) {
            combos.add(Collections.emptyMap());
        } else {
            for (Map<String, String> key : cells.keySet()) {
                for (Map<String, String> driver : drivers) {
                    if (matches(key, filter, driver)) {
                        combos.add(project(key, free));
                        break;
                    }
                }
            }
        }
        List<List<Object[]>> choices = new ArrayList<>();
        for (String dim : dense) {
            List<Object[]> c = new ArrayList<>();
            for (String member : new LinkedHashSet<>(filter.get(dim))) {
                c.add(new Object[] {dim, member});
            }
            choices.add(c);
        }
        for (List<Object[]> denseChoice : product(choices)) {
            for (Map<String, String> combo : combos) {
                Map<String, String> target = new LinkedHashMap<>(combo);
                for (Object[] c : denseChoice) {
                    target.put((String) c[0], (String) c[1]);
                }
                target.putAll(left);
                Object value = calc.eval(node, target, measure, Collections.emptyMap());
                store(target, measure, value, fixed);
            }
        }
    }

    /**
     * Over the axes together: every target combination (one expression per axis) gets the source
     * combinations folded with their operators, at each member combination of the other dimensions
     * found in the cells (filtered by the scope, axis dimensions left out of the scope).
     */
    private void aggregate(Map<String, List<String>> filter, MultiDimensionAggExpressionItem item, String measure, Map<String, Object> fixed) {
        List<String> axisDims = new ArrayList<>();
        List<List<Object[]>> expressions = new ArrayList<>();
        for (AggAxis axis : item.getAxes()) {
            String dim = dimension(axis.getMainDimensionName());
            axisDims.add(dim);
            List<Object[]> items = new ArrayList<>();
            for (AggExpressionItem e : axis.getExpressionItems()) {
                if (e == null || e.getExpressLeft() == null) {
                    throw new IllegalArgumentException("An aggregation on " + dim + " needs a target member");
                }
                items.add(new Object[] {dim, e});
            }
            expressions.add(items);
        }
        Map<String, List<String>> scope = new LinkedHashMap<>(filter);
        axisDims.forEach(scope::remove);
        List<String> free = new ArrayList<>(dimensions.keySet());
        free.removeAll(axisDims);
        for (List<Object[]> target : product(expressions)) {
            Map<String, String> targetMembers = new LinkedHashMap<>();
            List<List<Object[]>> sources = new ArrayList<>();
            List<Set<String>> involved = new ArrayList<>();
            for (Object[] t : target) {
                AggExpressionItem e = (AggExpressionItem) t[1];
                targetMembers.put((String) t[0], e.getExpressLeft());
                List<Object[]> terms = new ArrayList<>();
                Set<String> stored = new HashSet<>(expand((String) t[0], e.getExpressLeft()).keySet());
                for (AggPair p : e.getExpressRight()) {
                    terms.add(new Object[] {t[0], p});
                    stored.addAll(expand((String) t[0], p.getMember()).keySet());
                }
                sources.add(terms);
                involved.add(stored);
            }
            Set<Map<String, String>> combos = new LinkedHashSet<>();
            for (Map<String, String> key : cells.keySet()) {
                boolean in = matches(key, scope, Collections.emptyMap());
                for (int i = 0; in && i < axisDims.size(); i++) {
                    in = involved.get(i).contains(key.get(axisDims.get(i)));
                }
                if (in) {
                    combos.add(project(key, free));
                }
            }
            List<List<Object[]>> sourceCombos = product(sources);
            for (Map<String, String> combo : combos) {
                Object acc = null;
                for (List<Object[]> source : sourceCombos) {
                    Map<String, String> at = new LinkedHashMap<>(combo);
                    String op = "+";
                    for (Object[] s : source) {
                        AggPair p = (AggPair) s[1];
                        at.put((String) s[0], p.getMember());
                        op = combine(op, p.getOprt());
                    }
                    if (op == null) {
                        continue;
                    }
                    acc = fold(acc, op, read(at, measure));
                }
                Map<String, String> at = new LinkedHashMap<>(combo);
                at.putAll(targetMembers);
                store(at, measure, acc, fixed);
            }
        }
    }

    /** The operator of a source combination: signs of + and - multiply, * or / wins, ~ or ^ leaves it out. */
    private static String combine(String op, String next) {
        String n = next == null || next.isEmpty() ? "+" : next.trim();
        if (op == null || "~".equals(n) || "^".equals(n)) {
            return null;
        }
        if ("*".equals(op) || "/".equals(op)) {
            return op;
        }
        if ("*".equals(n) || "/".equals(n)) {
            return n;
        }
        return op.equals(n) ? "+" : "-";
    }

    private static Object fold(Object acc, String op, Object value) {
        if (value == null) {
            return acc;
        }
        BigDecimal v = FelCalc.num(value);
        if (acc == null) {
            return "-".equals(op) ? v.negate() : v;
        }
        BigDecimal a = (BigDecimal) acc;
        switch (op) {
            case "+":
                return a.add(v);
            case "-":
                return a.subtract(v);
            case "*":
                return a.multiply(v);
            default:
                return v.signum() == 0 ? null : a.divide(v, java.math.MathContext.DECIMAL128);
        }
    }

    /** Writes a computed value (with the fixed measures); null clears the cell's measure. */
    private void store(Map<String, String> point, String measure, Object value, Map<String, Object> fixed) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(measure, value);
        if (value != null) {
            values.putAll(fixed);
        }
        write(point, values);
    }

    // ---------------------------------------------------------------- helpers

    /** The cell matches the filter (with some dimensions fixed to one member instead). */
    private boolean matches(Map<String, String> key, Map<String, List<String>> filter, Map<String, String> fixedMembers) {
        for (Map.Entry<String, List<String>> f : filter.entrySet()) {
            if (fixedMembers.containsKey(f.getKey())) {
                continue;
            }
            String member = key.get(f.getKey());
            boolean any = false;
            for (String m : f.getValue()) {
                if (expand(f.getKey(), m).containsKey(member)) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        for (Map.Entry<String, String> f : fixedMembers.entrySet()) {
            if (!expand(f.getKey(), f.getValue()).containsKey(key.get(f.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> project(Map<String, String> key, List<String> dims) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String d : dims) {
            if (key.get(d) != null) {
                p.put(d, key.get(d));
            }
        }
        return p;
    }

    /** The stored members a member stands for, with their factors (itself with 1 unless dynamic). */
    private Map<String, BigDecimal> expand(String dimension, String member) {
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        expand(dimension, member, BigDecimal.ONE, result, new HashSet<>());
        return result;
    }

    private void expand(String dimension, String member, BigDecimal factor, Map<String, BigDecimal> into, Set<String> path) {
        if (!isDynamic(dimension, member) || !path.add(member)) {
            into.merge(member, factor, BigDecimal::add);
            return;
        }
        for (Map.Entry<String, BigDecimal> child : factors.get(dimension).get(member).entrySet()) {
            if (child.getValue().signum() != 0) {
                expand(dimension, child.getKey(), factor.multiply(child.getValue()), into, path);
            }
        }
        path.remove(member);
    }

    /** The factor a cell counts with for a point's expansion; null when it is outside. */
    private static BigDecimal factor(Map<String, String> key, Map<String, Map<String, BigDecimal>> expansion) {
        BigDecimal f = BigDecimal.ONE;
        for (Map.Entry<String, Map<String, BigDecimal>> e : expansion.entrySet()) {
            BigDecimal g = e.getValue().get(key.get(e.getKey()));
            if (g == null) {
                return null;
            }
            f = f.multiply(g);
        }
        return f;
    }

    /** A selected dimension without filter: the cell's member, and its dynamic parents if asked. */
    private List<Object[]> unfiltered(String dim, String member, boolean withParents) {
        List<Object[]> choices = new ArrayList<>();
        choices.add(new Object[] {member, BigDecimal.ONE});
        Map<String, LinkedHashMap<String, BigDecimal>> parents = factors.get(dim);
        if (withParents && parents != null && member != null) {
            for (String parent : parents.keySet()) {
                if (!parent.equals(member) && isDynamic(dim, parent)) {
                    BigDecimal f = expand(dim, parent).get(member);
                    if (f != null) {
                        choices.add(new Object[] {parent, f});
                    }
                }
            }
        }
        return choices;
    }

    private static <T> List<List<T>> product(List<List<T>> lists) {
        List<List<T>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        for (List<T> options : lists) {
            List<List<T>> next = new ArrayList<>();
            for (List<T> prefix : result) {
                for (T o : options) {
                    List<T> l = new ArrayList<>(prefix);
                    l.add(o);
                    next.add(l);
                }
            }
            result = next;
        }
        return result;
    }

    private boolean isReadonly(Map<String, Object> cell) {
        if (readonlyNode == null) {
            return false;
        }
        Map<String, Object> vars = new HashMap<>();
        for (String m : readonlyMeasures) {
            vars.put("__m_" + m, cell.get(m));
        }
        return Boolean.TRUE.equals(readonlyCalc.eval(readonlyNode, Collections.emptyMap(), "FMONEY", vars));
    }

    private void register(String dimension) {
        dimensions.putIfAbsent(dimension, "");
    }

    private Map<String, String> key(Map<String, String> point) {
        TreeMap<String, String> key = new TreeMap<>();
        point.forEach((d, m) -> {
            if (m != null) {
                key.put(dimension(d), m);
            }
        });
        return Collections.unmodifiableMap(key);
    }

    static String measure(String name) {
        return name.trim().toUpperCase(Locale.ROOT);
    }

    /** Numbers are kept as BigDecimal, other values as they are. */
    static Object value(Object v) {
        if (v instanceof BigDecimal || v == null || !(v instanceof Number)) {
            return v;
        }
        return new BigDecimal(v.toString());
    }

    /** Every cell as "Dim=Member ... MEASURE" to its value, for showing what a run changed. */
    public synchronized Map<String, Object> snapshot() {
        Map<String, Object> s = new LinkedHashMap<>();
        cells.forEach((key, values) -> values.forEach((m, v) -> {
            StringBuilder sb = new StringBuilder();
            key.forEach((d, member) -> sb.append(d).append('=').append(member).append(' '));
            s.put(sb.append(m).toString(), v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
        }));
        return s;
    }
}
