/*
 * Collects QFilter conditions in a list that callers pass to queries, where they are joined with
 * "and". add and and append to the list. or folds everything collected so far into one condition
 * and joins the new one to it with "or". Call order therefore decides grouping:
 * add(a).add(b).or(c) means (a and b) or c, and a later add(d) gives ((a and b) or c) and d. Null
 * filters are ignored.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构建器：按顺序收集过滤条件，查询时以"且"组合；or 把已收集的条件整体与新条件以"或"组合
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder add(Collection<QFilter> filters) {
        if (filters != null) {
            // Here filters is the parameter, which hides the field. Each element goes through
            // add(QFilter), so null elements are skipped.
            filters.forEach(this::add);
        }
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    /**
     * 另一构建器的条件整体（其条件以"且"组合）作为一个条件加入
     */
    public QFBuilder and(QFBuilder other) {
        if (other != null && !other.filters.isEmpty()) {
            // The other builder's conditions enter as a single grouped condition, so its "and"
            // stays inside that group.
            add(other.combine());
        }
        return this;
    }

    public QFBuilder or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * (已收集的全部条件) 或 filter；尚无条件时即 filter
     */
    public QFBuilder or(QFilter filter) {
        if (filter == null) {
            return this;
        }
        if (filters.isEmpty()) {
            filters.add(filter);
            return this;
        }
        // Both sides are wrapped under a 1 = 1 seed, so each forms one group. The list then holds
        // only the combined condition.
        QFilter combined = combine().or(group(filter));
        filters.clear();
        filters.add(combined);
        return this;
    }

    /**
     * 全部条件以"且"组合成一个条件，各条件各自成组
     */
    private QFilter combine() {
        // The always-true 1 = 1 seed lets each collected condition be attached with and(), so even
        // a single entry becomes one grouped condition.
        QFilter all = new QFilter("1", "=", 1);
        for (QFilter f : filters) {
            all.and(f.copy());
        }
        return all;
    }

    private static QFilter group(QFilter filter) {
        return new QFilter("1", "=", 1).and(filter.copy());
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    public void clear() {
        filters.clear();
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
