package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构建器：按顺序收集过滤条件，查询时以"且"组合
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

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    public void clear() {
        filters.clear();
    }
}
