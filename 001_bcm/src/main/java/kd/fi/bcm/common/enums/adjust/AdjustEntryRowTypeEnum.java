package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Kind of a row of an adjustment entry (entryrowtype).
 */
public enum AdjustEntryRowTypeEnum {
    NORMAL(0, new MultiLangEnumBridge("普通行", "AdjustEntryRowTypeEnum_0", "fi-bcm-common")),
    RATE_DIFF(1, new MultiLangEnumBridge("汇率差额行", "AdjustEntryRowTypeEnum_1", "fi-bcm-common"));

    private final Integer value;
    private final MultiLangEnumBridge bridge;

    AdjustEntryRowTypeEnum(Integer value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public Integer getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
