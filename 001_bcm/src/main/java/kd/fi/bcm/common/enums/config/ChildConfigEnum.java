/*
 * Defines a fixed catalogue of child configuration entries, each tied to a parent configuration
 * number such as CM005 or CM045, with localized preset name, display name and description, a
 * business type value and a default on/off flag. Display text is held as MultiLangEnumBridge
 * objects and resolved through loadKDString each time a getter is called. Callers can list every
 * child of one parent number, or pick a single child by parent number plus business type value.
 * Lookups scan values() in declaration order, so the order of the constants is the order of the
 * returned list.
 */
package kd.fi.bcm.common.enums.config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Every constant uses the bridge-based constructor; the flag passed last becomes the preset
 * default returned by isConfig.
 */
public enum ChildConfigEnum {

    /**
     * Sole entry under CM014, default off; its description says "yes" returns results from the
     * formulas that work and logs the failed ones, while "no" returns no value.
     */
    ISSTRINGCHECK("CM014", new MultiLangEnumBridge("是否忽略单元格中错误公式",
                "ChildConfigEnum_1", "fi-bcm-common"),new MultiLangEnumBridge("是否忽略单元格中错误公式","ChildConfigEnum_1","fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，返回正确公式计算的结果，在采集日志中显示提取数失败和错误的公式；参数为“否”时，不返回值。","ChildConfigEnum_3","fi-bcm-common"),"isstringcheck",false),
    /**
     * First of eight CM005 entries, all defaulting to on; each business type value names a process
     * member for adjusting or offsetting the selected consolidation node's companies.
     */
    EADJ("CM005", new MultiLangEnumBridge("ERAdj报表调整-本币","ChildConfigEnum_4","fi-bcm-common"),new MultiLangEnumBridge("ERAdj报表调整-本币","ChildConfigEnum_4","fi-bcm-common"),
            new MultiLangEnumBridge("过程成员为“ERAdj报表调整-本币”，在已选合并节点层面，对其所属个体公司进行调整。","ChildConfigEnum_6","fi-bcm-common"),"ERAdj",true),
    RADJ("CM005", new MultiLangEnumBridge("RAdj报表调整","ChildConfigEnum_7","fi-bcm-common"), new MultiLangEnumBridge("RAdj报表调整","ChildConfigEnum_7","fi-bcm-common"),
            new MultiLangEnumBridge("过程成员为“RAdj报表调整”，在已选合并节点层面，对其所属个体公司进行调整。","ChildConfigEnum_9","fi-bcm-common"),"RAdj",true),
    ADJUSTSUBLEVEL("CM005", new MultiLangEnumBridge("ADJ合并调整","ChildConfigEnum_10","fi-bcm-common"), new MultiLangEnumBridge("ADJ合并调整","ChildConfigEnum_10","fi-bcm-common"),
            new MultiLangEnumBridge("过程成员为“ADJ合并调整”。已选合并节点层面，对合并节点所属个体公司进行调整。","ChildConfigEnum_12","fi-bcm-common"),"ADJUSTSUBLEVEL",true),
    ADJUSTLAYERLEVEL("CM005", new MultiLangEnumBridge("CADJ比例合并调整","ChildConfigEnum_13","fi-bcm-common"), new MultiLangEnumBridge("CADJ比例合并调整","ChildConfigEnum_13","fi-bcm-common"),
            new MultiLangEnumBridge("过程成员为“CADJ比例合并调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献数。","ChildConfigEnum_15","fi-bcm-common"),"ADJUSTLAYERLEVEL",true),
    ADJUSTOFFSETLEVEL("CM005", new MultiLangEnumBridge("EJE抵销","ChildConfigEnum_16","fi-bcm-common"),new MultiLangEnumBridge("EJE抵销","ChildConfigEnum_16","fi-bcm-common"),
            new MultiLangEnumBridge("过程成员为“EJE 抵销”，在已选合并节点层面，对其所属个体公司进行抵销。当体系不存在“EICA往来类抵销”等明细抵销过程成员时才可见该业务类型。","ChildConfigEnum_18","fi-bcm-common"),"ADJUSTOFFSETLEVEL",true),
    ADJUSTCONTRIBUTIONLEVEL("CM005", new MultiLangEnumBridge("CCADJ合并贡献调整","ChildConfigEnum_19","fi-bcm-common"), new MultiLangEnumBridge("CCADJ合并贡献调整","ChildConfigEnum_19","fi-bcm-common"),
            new MultiLangEnumBridge("过程成员为“CCADJ合并贡献调整”，在已选合并节点层面，对其所属个体公司进行调整，影响合并贡献汇总数。","ChildConfigEnum_21","fi-bcm-common"), "ADJUSTCONTRIBUTIONLEVEL",true),
    ADJUSTSELFLEVEL("CM005", new MultiLangEnumBridge("DADJ合并单元调整","ChildConfigEnum_22","fi-bcm-common"), new MultiLangEnumBridge("DADJ合并单元调整","ChildConfigEnum_22","fi-bcm-common"),
            new MultiLangEnumBridge("过程成员为“DADJ合并单元调整”，在已选合并节点层面，直接调整合并前数据。","ChildConfigEnum_24","fi-bcm-common"),"ADJUSTSELFLEVEL",true),
    OFFSETSELFLEVEL("CM005", new MultiLangEnumBridge("DEJE合并单元抵销","ChildConfigEnum_25","fi-bcm-common"), new MultiLangEnumBridge("DEJE合并单元抵销","ChildConfigEnum_25","fi-bcm-common"),
                  new MultiLangEnumBridge("过程成员为“DEJE合并单元抵销”，在已选合并节点层面，直接抵销合并前数据。","ChildConfigEnum_27","fi-bcm-common"),"OFFSETSELFLEVEL",true),
    /**
     * Start of the three CM003 entries, each defaulting to off; their show-name bridge is built
     * with empty text and key, unlike the CM005 entries which repeat the preset name.
     */
    CHECKAUTOCREATE("CM003", new MultiLangEnumBridge("是否允许修改对账自动分录","ChildConfigEnum_28","fi-bcm-common"), new  MultiLangEnumBridge("","","fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，对账生成的自动分录允许打回并修改，为“否”时不允许","ChildConfigEnum_29","fi-bcm-common"),"CHECKAUTOCREATE",false),
    INVAUTOCREATE("CM003", new MultiLangEnumBridge("是否允许修改权益自动分录","ChildConfigEnum_30","fi-bcm-common"), new  MultiLangEnumBridge("","","fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，权益生成的自动分录允许打回并修改，为“否”时不允许。","ChildConfigEnum_31","fi-bcm-common"),"INVAUTOCREATE",false),
    INTEGRATIONAUTOCREATE("CM003", new MultiLangEnumBridge("是否允许修改集成自动分录","ChildConfigEnum_38","fi-bcm-common"), new  MultiLangEnumBridge("","","fi-bcm-common"),
            new MultiLangEnumBridge("参数为“是”时，集成生成的自动分录允许打回并修改，为“否”时不允许","ChildConfigEnum_40","fi-bcm-common"),"INTEGRATIONAUTOCREATE",false),
    /**
     * The CM049 pair stores business type values ending in TYPE, so a single-value lookup needs
     * "BASECONVERTTYPE" rather than the constant name.
     */
    BASECONVERT("CM049", new MultiLangEnumBridge("折算设置功能","ChildConfigEnum_34","fi-bcm-common"), new MultiLangEnumBridge("","","fi-bcm-common"),
                   new MultiLangEnumBridge("参数为“是”时，系统执行折算设置功能，为“否“时，不执行折算设置功能","ChildConfigEnum_35","fi-bcm-common"),"BASECONVERTTYPE",true),
    DIFFCONVERT("CM049", new MultiLangEnumBridge("折算差设置功能","ChildConfigEnum_36","fi-bcm-common"), new MultiLangEnumBridge("","","fi-bcm-common"),
              new MultiLangEnumBridge("参数为“是”时，系统执行折算差设置功能，为“否“时，不执行折算差设置功能","ChildConfigEnum_37","fi-bcm-common"),"DIFFCONVERTTYPE",true),
    /**
     * The CM045 group has three entries; only BOTTOMREFRESH defaults to on, while WRITENOLEAF and
     * LOCKCELL default to off.
     */
    BOTTOMREFRESH("CM045", new MultiLangEnumBridge("是否在调整抵销分录界面底部报表中展示报表数值","ChildConfigEnum_41","fi-bcm-common"), new MultiLangEnumBridge("","","fi-bcm-common"),
            new MultiLangEnumBridge("当参数为“否”时，不展示报表数值；当参数为“是”时，展示报表数值。","ChildConfigEnum_39","fi-bcm-common"),"BOTTOMREFRESH",true),
    WRITENOLEAF("CM045", new MultiLangEnumBridge("是否在调整抵销分录界面底部报表中允许录入未指向存储成员的非明细维度成员","ChildConfigEnum_42","fi-bcm-common"), new MultiLangEnumBridge("","","fi-bcm-common"),
            new MultiLangEnumBridge("当参数为“否”时，不允许录入未指向存储成员的非明细维度成员；当参数为“是”时，允许录入未指向存储成员的非明细维度成员。","ChildConfigEnum_43","fi-bcm-common"),"WRITENOLEAF",false),
    LOCKCELL("CM045",  new MultiLangEnumBridge("跳转抵销分录界面底部报表是否按报表模板单元格的设置锁定","ChildConfigEnum_LOCKCELLH","fi-bcm-common"), new MultiLangEnumBridge("","","fi-bcm-common"),
            new MultiLangEnumBridge("当参数为“否”时，底部报表中的单元格不按报表模板单元格设置锁定；当参数为“是”时，底部报表中的单元格按报表模板单元格设置锁定。","ChildConfigEnum_LOCKCELLB","fi-bcm-common"),"LOCKCELL",false);


    /**
     * Parent configuration number shared by every child in a group; it is the first key for both
     * static lookups.
     */
    private String  confignumber;
    private String  presetname;
    private String  showname;
    private String  entrydescription;
    // 业务类型
    private String businesstypevalue;

    // 预制默认配置，是否生效
    private boolean config = false;
    /**
     * The three bridges below back all display getters; text is resolved on each call rather than
     * cached.
     */
    private MultiLangEnumBridge configPresetName;
    private MultiLangEnumBridge configShowName;
    private MultiLangEnumBridge configEntryDescription;

    ChildConfigEnum(String confignumber, MultiLangEnumBridge configPresetName, MultiLangEnumBridge configShowName, MultiLangEnumBridge configEntryDescription, String businesstypevalue, boolean config) {
        this.confignumber = confignumber;
        this.configPresetName = configPresetName;
        this.configShowName = configShowName;
        this.configEntryDescription = configEntryDescription;
        this.businesstypevalue = businesstypevalue;
        this.config = config;
    }

    /**
     * Fills the plain String fields instead of the bridges.
     */
    ChildConfigEnum(String confignumber,String presetname,String  showname,String entrydescription,String businesstypevalue, boolean config) {
        this.confignumber = confignumber;
        this.presetname = presetname;
        this.showname =showname;
        this.entrydescription =entrydescription;
        this.businesstypevalue = businesstypevalue;
        this.config=config;
    }

    public String getConfignumber() {
        return confignumber;
    }

    /**
     * Resolves the same bridge as getConfigPresetName, so both return the same text.
     */
    public String getPresetname() { return configPresetName.loadKDString(); }

    public String getShowname() { return configShowName.loadKDString(); }

    public String getEntrydescription() { return configEntryDescription.loadKDString(); }

    public String getConfigPresetName() {
        return configPresetName.loadKDString();
    }

    public String getConfigShowName() {
        return configShowName.loadKDString();
    }

    public String getConfigEntryDescription() {
        return configEntryDescription.loadKDString();
    }
    /**
     * Second key for getSingleValueByConfigNumber; the values across all constants are distinct,
     * so at most one constant matches a given parent number and value.
     */
    public String getBusinesstypevalue() { return businesstypevalue; }

    public boolean isConfig() {
        return config;
    }

    /**
     * Keeps declaration order; for example "CM005" yields the eight entries from EADJ through
     * OFFSETSELFLEVEL, and a number no constant carries yields an empty list.
     */
    public static List<ChildConfigEnum> getValuesByConfigNumber(String confignumber) {
        return Arrays.stream(ChildConfigEnum.values())
                .filter(childConfigEnum -> StringUtils.equals(confignumber, childConfigEnum.getConfignumber()))
                .collect(Collectors.toList());
    }

    /**
     * Both keys must match; ("CM005", "RAdj") returns RADJ. When nothing matches, findFirst is
     * empty and get() throws NoSuchElementException, so ("CM049", "BASECONVERT") fails because the
     * stored value is "BASECONVERTTYPE".
     */
    public static ChildConfigEnum getSingleValueByConfigNumber(String confignumber,String childrennumber) {
        return Arrays.stream(ChildConfigEnum.values())
                .filter(childConfigEnum -> StringUtils.equals(confignumber, childConfigEnum.getConfignumber()) && StringUtils.equals(childrennumber,childConfigEnum.getBusinesstypevalue()))
                .findFirst()
                .get();
    }
}
