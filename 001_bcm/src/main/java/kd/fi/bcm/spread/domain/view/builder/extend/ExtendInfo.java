/*
 * Holds the settings of an extended-model report view: the column list, floating dimensions, sort
 * and calculation rules, a top setting, custom column names, enum value ranges and several display
 * flags. removeColField keeps these in step by dropping a column from the floating dimensions,
 * calculations, sorts, column names and top setting as well as from cols. The getters for
 * floatdims, sortInfos, calculateInfos, colNumberToName and enumValueRangeMap return shallow
 * copies, so callers must go through the add and set methods to change them. The constructor and
 * addCol mark the column layout as changed, while setCols does not. setShowDataSourceOrg(false)
 * also strips the entity column.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

public class ExtendInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String extModelNumber;

    public ExtendInfo(String extModelNumber, String extGroup) {
        this.extModelNumber = extModelNumber;
        this.extGroup = extGroup;
        // A new instance starts out marked as changed and stays that way until a caller calls
        // setColChange(false).
        isColChange = true;
    }

    //报表是否重载后自动聚合
    private boolean isRepAutoAgg;

    //是否数值列显示合计
    private boolean isNumShowSum;

    //是否执行唯一性校验
    private boolean isCheckUnique;
    //是否查看原始数据时，显示数据来源维度
    private boolean isShowDataSourceOrg;

    //浮点组织显示格式
    private PositionInfo.FloatMemDisplayPattern orgDisplayPattern;
    //全零行显示
    private Boolean isShowWholeRowZero = true;
    //浮点成员为零行显示
    private boolean isShowFolatZeroRow = false;
    /**
     * Defaults to 2; only the value 1 counts as horizontal in isDirectHoriz, so the default layout
     * is not horizontal.
     */
    private int direct = 2;


    private String topField;
    private int topCount;
    /**
     * Keyed by a string number; each value is a list of pairs whose first element (p1) is the Long
     * id that getEnumValueRange collects.
     */
    private Map<String, List<Pair<Long, String>>> enumValueRangeMap = new HashMap<>(16);

    /**
     * Only topField decides whether a top setting exists; topCount is not checked, so a field with
     * a count of 0 still counts as set.
     */
    public boolean hasTopSetting() {
        return StringUtils.isNotEmpty(topField);
    }

    /**
     * Clearing replaces the whole custom column-name map with an empty one, so every custom name
     * is discarded, not just the name of the top field.
     */
    public void clearTopSetting() {
        this.setTopField(null);
        this.setTopCount(0);
        this.setCustomColName(new HashMap<>(16));
    }

    public String getTopField() {
        return topField;
    }

    public void setTopField(String topField) {
        this.topField = topField;
    }

    public int getTopCount() {
        return topCount;
    }

    public void setTopCount(int topCount) {
        this.topCount = topCount;
    }

    private Map<String, String> customColName = new HashMap<>(16);

    public Map<String, String> getCustomColName() {
        // setCustomColName accepts null, so the map is recreated lazily. Unlike
        // getColNumberToName, this getter returns the live map, and edits made through it persist.
        if (customColName == null) {
            customColName = new HashMap<>(16);
        }
        return customColName;
    }

    public void setCustomColName(Map<String, String> customColName) {
        this.customColName = customColName;

    }

    /**
     * 1=横向
     **/
    public boolean isDirectHoriz() {
        return 1 == this.direct;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public boolean isShowFolatZeroRow() {
        return isShowFolatZeroRow;
    }

    public void setShowFolatZeroRow(boolean isShowFolatZeroRow) {
        this.isShowFolatZeroRow = isShowFolatZeroRow;
    }


    public boolean isShowWholeRowZero() {
        // The field is a boxed Boolean, so a null value is read as true.
        return isShowWholeRowZero == null ? Boolean.TRUE : isShowWholeRowZero;
    }

    public void setShowWholeRowZero(boolean showWholeRowZero) {
        isShowWholeRowZero = showWholeRowZero;
    }

    public PositionInfo.FloatMemDisplayPattern getOrgDisplayPattern() {
        // A null pattern is replaced by NAMEANDNUMBER on first read, and that value is stored.
        if (orgDisplayPattern == null)
            orgDisplayPattern = PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER;
        return orgDisplayPattern;
    }

    /**
     * 行列核心信息或列的顺序是否发生变化
     **/
    private boolean isColChange;

    public boolean isColChange() {
        return isColChange;
    }

    public void setColChange(boolean colChange) {
        isColChange = colChange;
    }

    private Map<String, String> colNumberToName = new HashMap<>(16);


    public void setOrgDisplayPattern(PositionInfo.FloatMemDisplayPattern orgDisplayPattern) {
        this.orgDisplayPattern = orgDisplayPattern;
    }

    private List<FloatDimInfo> floatdims = new ArrayList<>(3);

    private List<SortInfo> sortInfos = new ArrayList<SortInfo>(3);
    private List<CalculateInfo> calculateInfos = new ArrayList<>();

    private String extGroup;

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public void setExtModelNumber(String extModelNumber) {
        this.extModelNumber = extModelNumber;
    }

    public boolean isRepAutoAgg() {
        return isRepAutoAgg;
    }

    public void setRepAutoAgg(boolean repAutoAgg) {
        isRepAutoAgg = repAutoAgg;
    }

    public boolean isNumShowSum() {
        return isNumShowSum;
    }

    public void setNumShowSum(boolean numShowSum) {
        isNumShowSum = numShowSum;
    }

    public boolean isCheckUnique() {
        return isCheckUnique;
    }

    public void setCheckUnique(boolean checkUnique) {
        isCheckUnique = checkUnique;
    }


    private List<String> cols = new ArrayList<>(10);

    public boolean addCol(String col) {
        // Any added column marks the layout as changed, even if the column is already in the list.
        this.setColChange(true);
        return cols.add(col);
    }

    public List<String> getCols() {
        return getCols(false);
    }

    /**
     * When isIncludeOrg is true, the entity dimension number is put at index 0, but only if
     * data-source org display is on and cols lacks it. When it is false, the first occurrence of
     * the entity number is removed. For example, cols [A, entity] gives [A] with false, and
     * [entity, A] with true if the flag is on.
     */
    public List<String> getCols(boolean isIncludeOrg) {
        ArrayList<String> list = new ArrayList<>(cols);
        if (isIncludeOrg) {
            if (isShowDataSourceOrg && !cols.contains(DimTypesEnum.ENTITY.getNumber())) {
                list.add(0, DimTypesEnum.ENTITY.getNumber());
            }
        } else {
            list.remove(DimTypesEnum.ENTITY.getNumber());
        }
        return list;
    }

    public List<String> getFloatDimNums() {
        return floatdims.stream().map(c -> c.getDimension().getNumber()).collect(Collectors.toList());
    }

    public void setCols(List<String> cols) {
        // Replacing the columns drops every cached column name, because the old numbers may no
        // longer apply; the change flag is not touched here.
        if (colNumberToName != null)
            colNumberToName.clear();
        this.cols = cols;
    }

    /**
     * Returns null, not an empty list, when no floating dimension has this number, so callers must
     * check for null.
     */
    public List<DynaMembScopeInfo> getFloatMemberScope(String dimNum) {
        for (FloatDimInfo floatdim : getFloatdims()) {
            if (floatdim.getDimension().getNumber().equals(dimNum))
                return floatdim.getDynaMembScopes();
        }
        return null;
    }

    /**
     * Returns null when no floating dimension matches.
     */
    public PositionInfo.FloatMemDisplayPattern getFloatMemberDisplay(String dimNum) {
        for (FloatDimInfo floatdim : getFloatdims()) {
            if (floatdim.getDimension().getNumber().equals(dimNum))
                return floatdim.getFloatMemDisplayPattern();
        }
        return null;
    }

    /**
     * colNumber must be non-null because equals is called on it. cols.remove drops only the first
     * occurrence. The calculation and sort lists are rebuilt as new lists without the column. If
     * the column is the top field, the whole top setting and all custom names are cleared;
     * otherwise only that column's custom name is removed.
     */
    public void removeColField(String colNumber) {
        this.cols.remove(colNumber);
        this.floatdims.removeIf(p -> p.getDimension().getNumber().equals(colNumber));
        this.calculateInfos = this.calculateInfos.stream()
                .filter(calculateInfo -> !calculateInfo.getCalcol().equals(colNumber))
                .collect(Collectors.toList());
        this.sortInfos = this.sortInfos.stream()
                .filter(sortInfo -> !sortInfo.getSortField().equals(colNumber))
                .collect(Collectors.toList());
        if (colNumberToName != null)
            colNumberToName.remove(colNumber);
        if (colNumber.equals(this.topField)) {
            clearTopSetting();
        } else if (customColName != null) {
            customColName.remove(colNumber);
        }

    }


    public boolean addFloatdim(FloatDimInfo fd) {
        return floatdims.add(fd);
    }

    public List<FloatDimInfo> getFloatdims() {
        return new ArrayList<>(floatdims);
    }

    public void setFloatdims(List<FloatDimInfo> floatdims) {
        this.floatdims = floatdims;
    }

    public boolean addSortInfo(SortInfo si) {
        return sortInfos.add(si);
    }

    public List<SortInfo> getSortInfos() {
        return new ArrayList<SortInfo>(sortInfos);
    }

    /**
     * With isSort true and a non-empty list, the result is ordered ascending by sort priority, and
     * the stable stream sort keeps insertion order for ties. For example, priorities 3, 1, 2 come
     * back as 1, 2, 3. In every other case the result is a copy in insertion order.
     */
    public List<SortInfo> getSortInfos(boolean isSort) {

        if (!sortInfos.isEmpty() && isSort) {
            List<SortInfo> orderSortInfos = new ArrayList<>(sortInfos.size());
            sortInfos.stream().sorted(Comparator.comparingInt(e -> e.getSortpriority()))
                    .forEach(s -> orderSortInfos.add(s));
            return orderSortInfos;
        }
        return new ArrayList<SortInfo>(sortInfos);
    }

    public void setSortInfos(List<SortInfo> sortInfos) {
        this.sortInfos = sortInfos;
    }

    public void setCalculateInfos(List<CalculateInfo> calculateInfos) {
        this.calculateInfos = calculateInfos;
    }

    public List<CalculateInfo> getCalculateInfos() {
        return new ArrayList<>(calculateInfos);
    }

    public String getExtGroup() {
        return extGroup;
    }

    public void setExtGroup(String extGroup) {
        this.extGroup = extGroup;
    }

    public boolean isShowDataSourceOrg() {
        return isShowDataSourceOrg;
    }


    /**
     * Turning the flag off also forces the org pattern to NO and removes the entity column
     * together with its floating, sort, calculation and naming settings. Turning it on changes
     * only the flag.
     */
    public void setShowDataSourceOrg(boolean showDataSourceOrg) {
        this.isShowDataSourceOrg = showDataSourceOrg;
        if (!showDataSourceOrg) {
            orgDisplayPattern = PositionInfo.FloatMemDisplayPattern.NO;
            this.removeColField(DimTypesEnum.ENTITY.getNumber());
        }
    }


    public Map<String, String> getColNumberToName() {
        if (colNumberToName == null)
            colNumberToName = new HashMap<>(16);
        return new HashMap<>(colNumberToName);
    }

    public void setColNumberToName(Map<String, String> colNumberToName) {
        this.colNumberToName = colNumberToName;
    }

    /**
     * Starts from getCols(false), so the entity column is already excluded, then drops every
     * floating dimension flagged as a fixed member.
     */
    public List<String> getColsWithoutUnflooatMember() {
        List<String> list = getCols(false);
        this.getFloatdims().forEach(e -> {
            if (e.isFixMember())
                list.remove(e.getDimension().getNumber());
        });
        return list;
    }

    public Map<String, List<Pair<Long, String>>> getEnumValueRangeMap() {
        if (enumValueRangeMap == null)
            enumValueRangeMap = new HashMap<>(16);
        return new HashMap<>(enumValueRangeMap);
    }

    public void setEnumValueRangeMap(Map<String, List<Pair<Long, String>>> enumValueRangeMap) {
        this.enumValueRangeMap = enumValueRangeMap;
    }

    /**
     * Collects p1 of each pair in list order. A missing key or an empty list yields an empty list,
     * never null.
     */
    public List<Long> getEnumValueRange(String number) {
        List<Pair<Long, String>> values = getEnumValueRangeMap().get(number);

        List<Long> ids = new ArrayList<>(16);
        if (values instanceof List && !values.isEmpty()) {
            values.forEach(p -> ids.add(p.p1));
        }
        return ids;
    }


}
