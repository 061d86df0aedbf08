/*
 * Lists the parts that export file naming rules are built from. Each constant joins a code string,
 * a multilingual label and an integer type that groups it with related parts. Lookups by code scan
 * values() in declaration order and return either the constant or its localized name.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ExportFileRuleEnum {

    /**
     * The type groups the constants: 0 holds the report number and name, 1 the organization
     * fields, 2 the year and period fields, 3 fixed text, scheme name, currency, system time and
     * template catalog, and 4 the enterprise, report-type, company and report-data entries.
     */
    REPORT_NUMBER("reportnumber", new MultiLangEnumBridge("报表编码", "ExportFileRuleEnum_0",
            "fi-bcm-common"), 0), // 报表编码
    REPORT_NAME("reportname", new MultiLangEnumBridge("报表名称", "ExportFileRuleEnum_1", "fi-bcm-common"), 0), // 报表名称

    ORG_NUMBER("orgnumber", new MultiLangEnumBridge("组织编码", "ExportFileRuleEnum_2", "fi-bcm-common"), 1), // 组织编码
    ORG_NAME("orgname", new MultiLangEnumBridge("组织名称", "ExportFileRuleEnum_3", "fi-bcm-common"), 1), // 组织名称
    ORG_SIMPLENAME("orgsimplename", new MultiLangEnumBridge("组织简称", "ExportFileRuleEnum_4",
            "fi-bcm-common"), 1), // 组织简称
    ORG_CODE("orgcode",
            new MultiLangEnumBridge("组织机构代码", "ExportFileRuleEnum_5", "fi-bcm-common"), 1), // 组织机构代码

    YEAR_NUMBER("yearnumber",
            new MultiLangEnumBridge("财年编码", "ExportFileRuleEnum_6", "fi-bcm-common"), 2), // 财年编码
    YEAR_NAME("yearname", new MultiLangEnumBridge("财年名称", "ExportFileRuleEnum_7",
            "fi-bcm-common"), 2), // 财年名称
    PERIOD_NUMBER("periodnumber",
            new MultiLangEnumBridge("期间编码", "ExportFileRuleEnum_8", "fi-bcm-common"), 2), // 期间编码
    PERIOD_NAME("periodname",
            new MultiLangEnumBridge("期间名称", "ExportFileRuleEnum_9", "fi-bcm-common"), 2), // 期间名称


    TXT("txt",
            new MultiLangEnumBridge("固定值", "ExportFileRuleEnum_10", "fi-bcm-common"), 3), // 固定值
    SCHEMENAME("schemename",
            new MultiLangEnumBridge("方案名称", "ExportFileRuleEnum_19", "fi-bcm-common"), 3), // 方案名称
    CURRENCY_NUMBER("currencynumber",
            new MultiLangEnumBridge("币别编码", "ExportFileRuleEnum_11", "fi-bcm-common"), 3), // 币别编码
    CURRENCY_NAME("currencyname",
            new MultiLangEnumBridge("币别名称", "ExportFileRuleEnum_12", "fi-bcm-common"), 3), // 币别名称
    SYSTEM_TIME("systemtime",
            new MultiLangEnumBridge("系统时间", "ExportFileRuleEnum_13", "fi-bcm-common"), 3), // 系统时间
    TEMPCATALOG("tempcatalog",
            new MultiLangEnumBridge("模板分类", "ExportFileRuleEnum_14", "fi-bcm-common"), 3), // 模板分类

    /**
     * This code and the next are camelCase while the others are all lowercase. Lookups compare
     * exactly, so "enterprisecode" finds nothing.
     */
    ENTERPRISECODE("enterpriseCode",
            new MultiLangEnumBridge("本企业代码", "ExportFileRuleEnum_15", "fi-bcm-common"), 4), // 本企业代码
    REPORTTYPECODE("reportTypeCode",
            new MultiLangEnumBridge("报表类型码", "ExportFileRuleEnum_16", "fi-bcm-common"), 4), // 报表类型码
    COMPANY_NAME("companyname", new MultiLangEnumBridge("企业名称", "ExportFileRuleEnum_17",
            "fi-bcm-common"), 4),// 企业名称
    REPORTDATATYPE("reportdatatype", new MultiLangEnumBridge("报表数据", "ExportFileRuleEnum_18",
            "fi-bcm-common"), 4);// 报表数据

    private String code;
    private MultiLangEnumBridge bridge;
    private Integer type;

    ExportFileRuleEnum(String code, MultiLangEnumBridge bridge, Integer type) {
        this.code = code;
        this.bridge = bridge;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }


    /**
     * A null code returns null at once. Otherwise the first constant whose code equals the
     * argument exactly is returned, and no match also yields null, so callers must check the
     * result.
     */
    public static ExportFileRuleEnum getRpaIniFileEnumByNumber(String code) {
        if (code == null) {
            return null;
        }
        for (ExportFileRuleEnum enu : ExportFileRuleEnum.values()) {
            if (enu.getCode().equals(code)) {
                return enu;
            }
        }
        return null;

    }

    /**
     * Uses the same scan as getRpaIniFileEnumByNumber but returns the localized label; for example
     * "orgname" gives the label of ORG_NAME. Null and unknown codes both give null, so a null
     * result does not tell the caller which case occurred.
     */
    public static String getNameByCode(String code) {
        if (code == null) {
            return null;
        }
        for (ExportFileRuleEnum enu : ExportFileRuleEnum.values()) {
            if (enu.getCode().equals(code)) {
                return enu.getName();
            }
        }
        return null;

    }

}
