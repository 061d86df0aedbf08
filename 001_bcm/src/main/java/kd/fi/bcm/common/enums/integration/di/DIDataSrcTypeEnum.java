/*
 * Lists the kinds of data source a data-integration setup can draw from. Each constant pairs a
 * code name, a localized display name and a one-digit value ("1" to "5"), and lookups go through
 * the getters.
 */
package kd.fi.bcm.common.enums.integration.di;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 数据来源类型
 *
 */
public enum DIDataSrcTypeEnum {
    /**
     * 集成服务云对象
     */
    InServiceObj("InServiceObj", new MultiLangEnumBridge("集成服务云对象", "DIDataSrcTypeEnum_1", "fi-bcm-common"), "1"),

    /**
     * 自定义数据表
     */
    CurSysTable("CurSysTable", new MultiLangEnumBridge("自定义数据表", "DIDataSrcTypeEnum_2", "fi-bcm-common"), "2"),

    /**
     * 核算系统适配器
     */
    AccSysAdptor("AccSysAdptor", new MultiLangEnumBridge("核算系统适配器", "DIDataSrcTypeEnum_3", "fi-bcm-common"), "3"),

    /**
     * 体系集成适配器
     */
    ModelAdptor("ModelAdptor", new MultiLangEnumBridge("体系集成适配器", "DIDataSrcTypeEnum_4", "fi-bcm-common"), "4"),

    /**
     * EAS报表推送
     */
    EASReportPush("EASReportPush", new MultiLangEnumBridge("EAS报表推送", "DIDataSrcTypeEnum_5", "fi-bcm-common"), "5");
    private String number;
    private MultiLangEnumBridge name;
    private String value;//单据中实际保存内容

    DIDataSrcTypeEnum(String number, MultiLangEnumBridge name, String value) {
        this.number = number;
        this.name = name;
        this.value = value;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Resolves the localized text through the bridge on each call, so the result follows the
     * current language setting and is not cached in the constant.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
