/*
 * Carries the parameters of an extended-data query: which dimension and extension columns to
 * select, per-column value filters, an optional QFilter, sort info, and flags such as summing and
 * multi-org. Filters are added one column at a time, and a repeated column is rejected. The filter
 * getters return new maps, so adding or removing keys in them leaves the stored filters unchanged.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class EdQueryComInfo extends EdComInfo{
    private String[] extselects;
    private String[] dimselects;
    /** need sum for query */
    protected boolean needSum;
    private QFilter customFilter;
    private EDSortInfo sortInfo;
    private boolean transDate;
    /** is query for org tree save, default is false */
    private boolean useForOrgSave;
    /** 是否查询底层原始数据*/
    private boolean isQueryOriData;
    /** 是否显示整行数据为0*/
    private boolean isShowWholeRowZero=true;
    /**
     * Maps a column to its allowed values; addFilter keeps one entry per column.
     */
    private Map<String, Object[]> filter = new HashMap<>();
    private Map<String, String[]> dimFilter = new HashMap<>();
    /**
     * Columns to sum and the resulting totals by column; both start null until set.
     */
    private Set<String> sumcols;
    private Map<String, BigDecimal> sumValue;
    private boolean isMultiOrg;

    public EdQueryComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    public Map<String, Object[]> getFilter() {
        // A new HashMap over the same arrays, so keys can change freely but the value arrays are
        // shared.
        return new HashMap<>(filter);
    }

    public Map<String, String[]> getDimFilter() {
        return new HashMap<>(dimFilter);
    }

    public void addFilter(String col,Object... values){
        // Re-adding a column throws instead of merging or replacing its values.
        if(filter.containsKey(col)){
            throw new KDBizException("EdCommandInfo filter repeat:"+col);
        }
        filter.put(col,values);
    }

    public void addDimFilter(String col,String... values){
        if(dimFilter.containsKey(col)){
            throw new KDBizException("EdCommandInfo dimfilter repeat:"+col);
        }
        dimFilter.put(col, values);
    }

    public void setDimFilter(Map<String, String[]> dimFilter) {
        // Replaces the map wholesale with no duplicate check, and later addDimFilter calls write
        // into the given map.
        this.dimFilter = dimFilter;
    }

    public String[] getExtselects() {
        return extselects;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public boolean isNeedSum() {
        return needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }

    public QFilter getCustomFilter() {
        if (customFilter == null)
            return null;
        // Each call returns a fresh copy, so changes a caller makes to it do not reach the stored
        // filter.
        return customFilter.copy();
    }

    public EDSortInfo getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(EDSortInfo sortInfo) {
        this.sortInfo = sortInfo;
    }

    public boolean isTransDate() {
        return transDate;
    }

    public void setTransDate(boolean transDate) {
        this.transDate = transDate;
    }

    public boolean isUseForOrgSave() {
        return useForOrgSave;
    }

    public void setUseForOrgSave(boolean useForOrgSave) {
        this.useForOrgSave = useForOrgSave;
    }

    public boolean isQueryOriData() {
        return isQueryOriData;
    }

    public void setQueryOriData(boolean queryOriData) {
        isQueryOriData = queryOriData;
    }

    public void setSumcols(Set<String> sumcols) {
        this.sumcols = sumcols;
    }

    public Set<String> getSumcols() {
        return sumcols;
    }

    public Map<String, BigDecimal> getSumValue() {
        return sumValue;
    }

    public void setSumValue(Map<String, BigDecimal> sumValue) {
        this.sumValue = sumValue;
    }

    public boolean isMultiOrg() {
        return isMultiOrg;
    }

    public void setMultiOrg(boolean multiOrg) {
        isMultiOrg = multiOrg;
    }

    public boolean isShowWholeRowZero() {
        return isShowWholeRowZero;
    }

    public void setShowWholeRowZero(boolean showWholeRowZero) {
        isShowWholeRowZero = showWholeRowZero;
    }

}
