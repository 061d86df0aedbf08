package kd.fi.bcm.common.enums.convert;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Orgs a conversion takes along.
 */
public enum ConvertOrgScopeEnum {
    DIRECT_SUB_ORG("1", new MultiLangEnumBridge("直接下级", "ConvertOrgScopeEnum_0", "fi-bcm-common")),
    ALL_SUB_ORG("2", new MultiLangEnumBridge("所有下级", "ConvertOrgScopeEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    ConvertOrgScopeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getScope() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
