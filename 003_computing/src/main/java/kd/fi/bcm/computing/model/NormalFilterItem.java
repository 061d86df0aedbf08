/*
 * Holds one plain filter condition of a WHEN clause: a column, an operator fixed at construction,
 * and either a single value or a growing list of values. WhenFilterItem collects these items and
 * joins them with AND.
 */
package kd.fi.bcm.computing.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 普通过滤条件项
 *
 */
public class NormalFilterItem {
    /**
     * 列名，如 Entity
     */
    private final String col;
    /**
     * 过滤条件，如 =
     */
    private final String condition;
    /**
     * 过滤值，如 01.01
     */
    private String value;
    /**
     * 过滤值列表，如 [CONTOSO00001, CONTOSO000101]
     */
    private final List<String> values = new ArrayList<>();

    public NormalFilterItem(String col, String condition) {
        this.col = col;
        this.condition = condition;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Values accumulate in insertion order and duplicates are kept. getValues returns the live
     * list, so callers can change it.
     */
    public void addValue(String value) {
        this.values.add(value);
    }

    public String getCol() {
        return col;
    }

    public String getCondition() {
        return condition;
    }

    public String getValue() {
        return value;
    }

    public List<String> getValues() {
        return values;
    }
}
