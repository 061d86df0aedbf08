package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The formulas waiting for calculation, grouped by name (in the order the names came). Each entry
 * is a name with its formulas.
 */
public class FormulaPoolManager implements Iterable<Map.Entry<String, List<IFormula>>> {

    /**
     * LinkedHashMap keeps the name groups, and iteration, in the order of each name's first push.
     */
    private final Map<String, List<IFormula>> pool = new LinkedHashMap<>(16);

    /**
     * Adds a formula to the group of its name.
     */
    public void push(IFormula formula) {
        // Grouped by getName. The same formula pushed twice appears twice.
        pool.computeIfAbsent(formula.getName(), k -> new ArrayList<>(16)).add(formula);
    }

    /**
     * Adds formulas of one calculation batch, each to the group of its name.
     */
    public void pushBatchFormula(Collection<IFormula> formulas) {
        // A null collection adds nothing.
        if (formulas != null) {
            formulas.forEach(this::push);
        }
    }

    /**
     * The pooled formulas by nesting level, deepest first, each level grouped by name.
     */
    public Map<Integer, Map<String, List<IFormula>>> byLevelDeepestFirst() {
        // The reversed comparator puts the highest level (deepest nesting) first, so inner calls
        // come before the calls enclosing them. Levels are read when this runs, and the result is
        // rebuilt on every call.
        Map<Integer, Map<String, List<IFormula>>> levels = new TreeMap<>((a, b) -> Integer.compare(b, a));
        pool.forEach((name, formulas) -> formulas.forEach(f ->
                levels.computeIfAbsent(f.getCalcLevel(), k -> new LinkedHashMap<>(8))
                        .computeIfAbsent(name, k -> new ArrayList<>(8)).add(f)));
        return levels;
    }

    public void clear() {
        pool.clear();
    }

    @Override
    public Iterator<Map.Entry<String, List<IFormula>>> iterator() {
        return pool.entrySet().iterator();
    }
}
