package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * Select on a model's cube: the selected dimensions (the columns of the result rows), the measures,
 * member filters per dimension and in-memory (lazy) filters. Every filter narrows the result.
 */
public class SQLBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String cubecatalog;
    private final List<String> selectFields = new ArrayList<>(16);
    private final List<String> measures = new ArrayList<>(2);
    /**
     * A list, not a map: one dimension may carry several filters. toString joins them with "and",
     * and getFilterMembers intersects them.
     */
    private final List<Pair<String, String[]>> filters = new ArrayList<>(16);
    /**
     * Dimensions stay in the order their first lazy filter was added. The set drops a filter equal
     * to one already on that dimension.
     */
    private final Map<String, Set<ISqlLazyFilter>> lazyFilters = new LinkedHashMap<>(4);
    private boolean includeNull = false;
    private boolean onlyNumber = false;
    private boolean excludeDynaData = false;
    /**
     * Most rows to return; 0 means no limit.
     */
    private int top = 0;

    /**
     * @param cubecatalog the model (cube) number
     */
    public SQLBuilder(String cubecatalog) {
        this.cubecatalog = cubecatalog;
    }

    public String getCubecatalog() {
        return cubecatalog;
    }

    /**
     * Adds dimensions to the selected columns; a dimension already selected is not added twice.
     */
    public SQLBuilder addSelectField(String... fields) {
        if (fields != null) {
            for (String field : fields) {
                // Nulls and repeats are skipped, so the column order is the order of first
                // addition. For example, adding "Entity" twice gives one column.
                if (field != null && !selectFields.contains(field)) {
                    selectFields.add(field);
                }
            }
        }
        return this;
    }

    public String[] getSelectField() {
        return selectFields.toArray(new String[0]);
    }

    public SQLBuilder addMeasures(String... measureFields) {
        if (measureFields != null) {
            for (String measure : measureFields) {
                if (measure != null && !measures.contains(measure)) {
                    measures.add(measure);
                }
            }
        }
        return this;
    }

    public String[] getMeasures() {
        return measures.toArray(new String[0]);
    }

    /**
     * Adds a member filter on a dimension; a second filter on the same dimension narrows it further.
     */
    public SQLBuilder addFilter(String dim, String... members) {
        // A null member list is stored as an empty array, so getFilterMembers then returns an
        // empty set for the dimension, not null.
        filters.add(Pair.onePair(dim, members == null ? new String[0] : members));
        return this;
    }

    /**
     * Replaces every filter on the dimension by this one (kept at the place of the first), or adds
     * it when the dimension has none.
     */
    public SQLBuilder replaceOrAddFilter(String dim, String... members) {
        Pair<String, String[]> filter = Pair.onePair(dim, members == null ? new String[0] : members);
        int index = -1;
        Iterator<Pair<String, String[]>> it = filters.iterator();
        int i = 0;
        while (it.hasNext()) {
            Pair<String, String[]> f = it.next();
            // i counts only kept filters, so index is the first match's place after removal. [A,
            // B, A, C] replaced on A gives [A', B, C]; [B, A, C, A] gives [B, A', C].
            if (f.p1.equals(dim)) {
                if (index == -1) {
                    index = i;
                }
                it.remove();
            } else {
                i++;
            }
        }
        if (index == -1) {
            filters.add(filter);
        } else {
            // index is never past the end, since it counts kept filters that come before the first
            // match.
            filters.add(index, filter);
        }
        return this;
    }

    /**
     * Returns the builder's own list, so changes made by the caller change this query.
     */
    public List<Pair<String, String[]>> getFilters() {
        return filters;
    }

    /**
     * Adds a member test that rows of the result must pass on that dimension; several tests on one
     * dimension pass when any of them does. The dimension must be a selected one.
     */
    public SQLBuilder addLazyFilter(String dim, ISqlLazyFilter filter) {
        lazyFilters.computeIfAbsent(dim, k -> new LinkedHashSet<>(2)).add(filter);
        return this;
    }

    /**
     * Returns the builder's own map, so changes made by the caller change this query.
     */
    public Map<String, Set<ISqlLazyFilter>> getLazyFilters() {
        return lazyFilters;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isOnlyNumber() {
        return onlyNumber;
    }

    public void setOnlyNumber(boolean onlyNumber) {
        this.onlyNumber = onlyNumber;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    /**
     * The members a dimension is filtered on: the intersection of its filters, or null when the
     * dimension has no filter.
     */
    public Set<String> getFilterMembers(String dim) {
        Set<String> result = null;
        for (Pair<String, String[]> f : filters) {
            if (!f.p1.equals(dim)) {
                continue;
            }
            // Repeats within one filter collapse. Filters A in (x,y) and A in (y,z) give {y}.
            Set<String> members = new HashSet<>(Arrays.asList(f.p2));
            if (result == null) {
                result = members;
            } else {
                result.retainAll(members);
            }
        }
        // Null means "no filter". An empty set means filters that leave no member.
        return result == null ? null : Collections.unmodifiableSet(result);
    }

    @Override
    public String toString() {
        // Readable form of the query, e.g. "select Entity,Account,amount from M1 where Entity in
        // (E1,E2) lazy [Account] top 10". Measures follow the dimensions.
        StringBuilder sb = new StringBuilder("select ");
        List<String> cols = new ArrayList<>(selectFields);
        cols.addAll(measures);
        sb.append(String.join(",", cols)).append(" from ").append(cubecatalog);
        if (!filters.isEmpty()) {
            sb.append(" where ");
            for (int i = 0; i < filters.size(); i++) {
                if (i > 0) {
                    sb.append(" and ");
                }
                Pair<String, String[]> f = filters.get(i);
                sb.append(f.p1).append(" in (").append(String.join(",", f.p2)).append(')');
            }
        }
        if (!lazyFilters.isEmpty()) {
            sb.append(" lazy ").append(lazyFilters.keySet());
        }
        // Zero or a negative top prints nothing, the same as no limit.
        if (top > 0) {
            sb.append(" top ").append(top);
        }
        return sb.toString();
    }
}
