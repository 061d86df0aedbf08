/*
 * Carries the parameters for filtering an organisation structure: model, scene, year number and
 * period, a source code from the FROM_* constants, and two flags that default to true. A year can
 * be given as its number or as an id; the id constructors resolve the id to a number through
 * MemberReader. A sorted dictionary table is created on first access. getUniqueKey builds a key
 * from the model, scene, year and period alone.
 */
package kd.fi.bcm.business.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Date;

import kd.fi.bcm.common.cache.MemberReader;

public class FilterOrgStructParam {
    /**
     * 普通
     */
    public static int FROM_COMMON = 1;
    /**
     * 报表
     */
    public static int FROM_REPORT = 2;
    /**
     * 相同结构的报表取结构
     */
    public static int FROM_REPORT_SAME = 7;
    /**
     * 多次校验
     */
    public static int FROM_CHECK = 3;
    /**
     * 合并计算任务
     */
    public static int FROM_TASK = 4;
    /**
     * 既有抵消又有校验
     */
    public static int FROM_CHECKELIM = 5;
    /**
     * 合并生成的临时结构
     */
    public static int FROM_MERGESTRUCT = 6;


    private long modelId;
    private long sceneId;
    private String yearNum;
    private long periodId;
    /**
     * Null until setSpecialLastDate runs; it is read through specialLastDate(), which has no get
     * prefix.
     */
    private Date specialLastDate;
    /**
     * 来源，取值见FROM_*常量
     */
    private int from = FROM_COMMON;

    /**
     * 是否自动去除子实体
     */
    private boolean autoDelChild = true;

    /**
     * 是否检查外层结构内容
     */
    private boolean checkStructInfo = true;

    /**
     * Only a stored flag; getSortedDictionary builds the table whether or not it is set.
     */
    private boolean isOpenSortedDictionary = false;

    /**
     * Maps a string and a long to an integer; it stays null until getSortedDictionary first
     * creates it.
     */
    private Table<String, Long, Integer> sortedDictionary;

    public FilterOrgStructParam(long modelId, long sceneId, String yearNum, long periodId) {
        this.modelId = modelId;
        this.sceneId = sceneId;
        this.yearNum = yearNum;
        this.periodId = periodId;
    }

    public FilterOrgStructParam(long modelId, long sceneId, long yearId, long periodId) {
        this.modelId = modelId;
        this.sceneId = sceneId;
        // Takes two lookups: the model number from modelId, then the fiscal year member for that
        // number and yearId, whose number is stored.
        this.yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
        this.periodId = periodId;
    }

    public FilterOrgStructParam(long modelId, long sceneId, long yearId, long periodId, boolean checkStructInfo, boolean autoDelChild) {
        // Reuses the year-resolving constructor, then overrides both flags. Note that
        // checkStructInfo comes before autoDelChild in the parameter list.
        this(modelId, sceneId, yearId, periodId);
        this.autoDelChild = autoDelChild;
        this.checkStructInfo = checkStructInfo;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public String getYearNum() {
        return yearNum;
    }

    public void setYearNum(String yearNum) {
        this.yearNum = yearNum;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public boolean isAutoDelChild() {
        return autoDelChild;
    }

    public FilterOrgStructParam setAutoDelChild(boolean autoDelChild) {
        this.autoDelChild = autoDelChild;
        return this;
    }

    public boolean isCheckStructInfo() {
        return checkStructInfo;
    }

    public FilterOrgStructParam setCheckStructInfo(boolean checkStructInfo) {
        this.checkStructInfo = checkStructInfo;
        return this;
    }

    public FilterOrgStructParam setOpenSortedDictionary(boolean openSortedDictionary) {
        isOpenSortedDictionary = openSortedDictionary;
        return this;
    }

    public boolean isOpenSortedDictionary() {
        return isOpenSortedDictionary;
    }

    public Table<String, Long, Integer> getSortedDictionary() {
        // Created lazily, so callers can fill the returned table directly and see the same
        // instance on later calls.
        if (sortedDictionary == null) {
            sortedDictionary = HashBasedTable.create();
        }
        return sortedDictionary;
    }

    public Date specialLastDate() {
        return specialLastDate;
    }

    public FilterOrgStructParam setSpecialLastDate(Date specialLastDate) {
        this.specialLastDate = specialLastDate;
        return this;
    }

    public String getUniqueKey(){
        // For model 1, scene 2, yearNum "Y1" and period 3 the key is "1-2-Y1-3", and a null
        // yearNum appears as "null". The source code, flags and date are left out, so objects
        // differing only in those give the same key.
        return String.join("-", modelId+"", sceneId+"", yearNum+"", periodId+"");
    }
}
