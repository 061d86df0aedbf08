/*
 * Lists the three CM053 scheme settings, each pairing a stored code "0", "1" or "2" with a
 * localized label. The private static helpers resolve each label once, when the enum class
 * initializes, and getName returns that cached string afterwards.
 */
package kd.fi.bcm.common.config;

import kd.bos.dataentity.resource.ResManager;

/**
 * description: CM053 方案配置
 */
public enum CM053SettingEnum {
    NOT_CONTROL("0", getNotControlName()),
    ONLY_TIP("1", getOnlyTipName()),
    FORBIDDEN_MERGE("2", getForbiddenName());

    CM053SettingEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    private final String value;
    private final String name;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    private static String getNotControlName() {
        return ResManager.loadKDString("不控制", "CM053SettingEnum_0", "fi-bcm-common");
    }
    
    private static String getOnlyTipName() {
        return ResManager.loadKDString("仅提示", "CM053SettingEnum_1", "fi-bcm-common");
    }
    
    private static String getForbiddenName() {
        return ResManager.loadKDString("禁止合并", "CM053SettingEnum_2", "fi-bcm-common");
    }
}
