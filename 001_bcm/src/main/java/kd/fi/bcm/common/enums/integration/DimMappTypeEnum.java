package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Kinds of dimension mapping (mappedtype).
 */
public enum DimMappTypeEnum {
    SIMPLE("1", new MultiLangEnumBridge("简单映射", "DimMappTypeEnum_0", "fi-bcm-common")),
    COMBINE("2", new MultiLangEnumBridge("组合映射", "DimMappTypeEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    DimMappTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getCode() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
