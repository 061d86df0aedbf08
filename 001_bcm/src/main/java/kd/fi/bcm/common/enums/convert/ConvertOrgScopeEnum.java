/*
 * Maps each scope for carrying orgs into a conversion to its stored string code: 1 for direct
 * subordinates, 2 for all.
 */
package kd.fi.bcm.common.enums.convert;

/**
 * Orgs a conversion takes along.
 */
public enum ConvertOrgScopeEnum {
    DIRECT_SUB_ORG("1"),
    ALL_SUB_ORG("2");

    private final String value;

    ConvertOrgScopeEnum(String value) {
        this.value = value;
    }

    public String getScope() {
        return value;
    }
}
