package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * How linkage entries of an adjustment are made (linkcreatetype).
 */
public enum AdjustLinkCreateEnum {
    COMMONADJUST("0", new MultiLangEnumBridge("不生成联动分录", "AdjustLinkCreateEnum_0", "fi-bcm-common")),
    MANUALCREATEADJUST("1", new MultiLangEnumBridge("手动生成联动分录", "AdjustLinkCreateEnum_1", "fi-bcm-common")),
    AUTOCREATEADJUST("2", new MultiLangEnumBridge("自动生成联动分录", "AdjustLinkCreateEnum_2", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    AdjustLinkCreateEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getStatus() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
