package kd.fi.bcm.common.enums.Permission;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Kinds of data permission of a permission class.
 */
public enum DataTypeEnum {
    NO("0", new MultiLangEnumBridge("无权", "DataTypeEnum_0", "fi-bcm-common")),
    READ("1", new MultiLangEnumBridge("只读", "DataTypeEnum_1", "fi-bcm-common")),
    WRITEIN("2", new MultiLangEnumBridge("读写", "DataTypeEnum_2", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    DataTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getIndex() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
