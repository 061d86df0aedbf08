/*
 * Gives each dimension mapping kind its stored string code: 1 for a simple mapping, 2 for a
 * combined one.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * Kinds of dimension mapping (mappedtype).
 */
public enum DimMappTypeEnum {
    SIMPLE("1"),
    COMBINE("2");

    private final String value;

    DimMappTypeEnum(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }
}
