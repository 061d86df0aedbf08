/*
 * Holds a column-to-column comparison for a WHEN clause. The two column names are fixed at
 * construction, and the operator starts as = until setCondition replaces it.
 */
package kd.fi.bcm.computing.model;

/**
 * 列列比较过滤条件项
 * 
 *
 */
public class SpecialFilterItem {
    /**
     * 源列名
     */
    private final String srcCol;
    /**
     * 目标列名
     */
    private final String tarCol;
    /**
     * 比较条件，默认也是=
     */
    private String condition = "=";

    public SpecialFilterItem(String srcCol, String tarCol) {
        this.srcCol = srcCol;
        this.tarCol = tarCol;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public String getSrcCol() {
        return srcCol;
    }

    public String getTarCol() {
        return tarCol;
    }
}
