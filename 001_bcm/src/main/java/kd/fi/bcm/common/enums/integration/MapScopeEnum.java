package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Scope of a mapped source member (scope): the stored codes are 1 equals, 2 range, 3 like, 4 include, and
 * 5 to 8 their negations in the same order.
 */
public enum MapScopeEnum {
    EQUALS(1, new MultiLangEnumBridge("等于", "MapScopeEnum_0", "fi-bcm-common")),
    INCLUDE(4, new MultiLangEnumBridge("包含", "MapScopeEnum_1", "fi-bcm-common")),
    RANGE(2, new MultiLangEnumBridge("范围", "MapScopeEnum_2", "fi-bcm-common")),
    LIKE(3, new MultiLangEnumBridge("模糊", "MapScopeEnum_3", "fi-bcm-common")),
    NOT_EQUALS(5, new MultiLangEnumBridge("不等于", "MapScopeEnum_4", "fi-bcm-common")),
    NOT_INCLUDE(8, new MultiLangEnumBridge("不包含", "MapScopeEnum_5", "fi-bcm-common")),
    NOT_RANGE(6, new MultiLangEnumBridge("不在范围", "MapScopeEnum_6", "fi-bcm-common")),
    NOT_LIKE(7, new MultiLangEnumBridge("不匹配", "MapScopeEnum_7", "fi-bcm-common"));

    private final int value;
    private final MultiLangEnumBridge bridge;

    MapScopeEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public int getIndexNum() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The constant of a stored value; null for an unknown one. */
    public static MapScopeEnum getEnumByindex(int value) {
        for (MapScopeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
