package kd.fi.bcm.common.enums.dimension;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Kinds of field of an extension data model.
 */
public enum FieldTypeEnum {
    DIM_FIELD(1, new MultiLangEnumBridge("维度字段", "FieldTypeEnum_0", "fi-bcm-common")),
    EXT_FIELD(2, new MultiLangEnumBridge("拓展字段", "FieldTypeEnum_1", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge bridge;

    FieldTypeEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getType() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
