/*
 * Defines the dimension variable constants, each with an id, a number token such as $Cur and a
 * multilingual label. Static helpers look variables up by id or by number and return fixed token
 * lists for report, adjustment and investment contexts. PR_NONE is part of the set, but both
 * lookups skip it.
 */
package kd.fi.bcm.common.enums.dimension;

import com.google.common.collect.Lists;

import java.util.List;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 维度变量枚举类
 */
public enum SystemVarsEnum {
    PR_NONE("10", "PR_NONE", new MultiLangEnumBridge("空", "SystemVarsEnum_1","fi-bcm-common")),
    CURRENT("30", "$Cur", new MultiLangEnumBridge("当前成员", "SystemVarsEnum_2","fi-bcm-common")),
    RELATE_ENTITY("31", "$ECur", new MultiLangEnumBridge("关联组织", "SystemVarsEnum_3", "fi-bcm-common")),
    MC_INV_UNIT("32", "$EInv", new MultiLangEnumBridge("投资单位", "SystemVarsEnum_4", "fi-bcm-common")),
    MC_SUB_UNIT("33", "$ESub", new MultiLangEnumBridge("被投资单位", "SystemVarsEnum_5", "fi-bcm-common"));

    private String id;
    private String number;
    private MultiLangEnumBridge bridge;

    SystemVarsEnum(String id, String number, MultiLangEnumBridge bridge) {
        this.id = id;
        this.number = number;
        this.bridge = bridge;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {return number;}

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Scans values() one by one and excludes PR_NONE, so isDimVars("10") is false while
     * isDimVars("30") is true. A null pid never matches because getId().equals(null) is false.
     */
    public static boolean isDimVars(String pid) {
        for (SystemVarsEnum val : SystemVarsEnum.values()) {
            if (val.getId().equals(pid) && val != SystemVarsEnum.PR_NONE) return true;
        }
        return false;
    }

    public static boolean isDimVarsByNumber(String number) {
        return getDimVarsByNumber(number) != null;
    }

    /**
     * Matches the number token exactly and case-sensitively. Both "PR_NONE" and unknown tokens
     * return null, which isDimVarsByNumber turns into false.
     */
    public static SystemVarsEnum getDimVarsByNumber(String number) {
        for (SystemVarsEnum val : SystemVarsEnum.values()) {
            if (val.getNumber().equals(number) && val != SystemVarsEnum.PR_NONE) return val;
        }
        return null;
    }


    public static List<String> getReportVars() {
        return Lists.newArrayList(CURRENT.getNumber());
    }


    /**
     * Each call builds a new mutable list, so a caller may change it without affecting later
     * calls. The order is CURRENT, RELATE_ENTITY, MC_INV_UNIT, MC_SUB_UNIT.
     */
    public static List<String> getAdjustVars() {
        return Lists.newArrayList(CURRENT.getNumber(), RELATE_ENTITY.getNumber(), MC_INV_UNIT.getNumber(), MC_SUB_UNIT.getNumber());
    }

    public static List<String> getInvDimVars() {
        return Lists.newArrayList(MC_INV_UNIT.getNumber(), MC_SUB_UNIT.getNumber());
    }

    /**
     * 获取默认模板的默认模型
     */
    public static Long getDefaultModelId() {
        return 10000L;
    }

    /**
     * 获取默认模板的维度
     */
    public static Long getDefaultDimension() {
        return 10000L;
    }

}
