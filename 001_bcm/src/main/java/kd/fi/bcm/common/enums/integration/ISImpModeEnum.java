/*
 * Gives each import mode its stored code (1 for merge, 2 for replace) and a display name read
 * through its bridge.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * How integration data is imported.
 */
public enum ISImpModeEnum {
    MERGEIMPORT("1", new MultiLangEnumBridge("合并导入", "ISImpModeEnum_0", "fi-bcm-common")),
    REPLACEIMPORT("2", new MultiLangEnumBridge("替换导入", "ISImpModeEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    ISImpModeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getCode() {
        return value;
    }

    /**
     * Reads the name from the bridge on every call; it is not cached as text.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
