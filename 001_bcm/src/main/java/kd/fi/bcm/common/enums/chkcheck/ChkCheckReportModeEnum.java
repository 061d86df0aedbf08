package kd.fi.bcm.common.enums.chkcheck;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Which report processes a scheduled check runs on.
 */
public enum ChkCheckReportModeEnum {
    ONLY_ERPT("1", new MultiLangEnumBridge("仅本币报表", "ChkCheckReportModeEnum_0", "fi-bcm-common")),
    MIX("2", new MultiLangEnumBridge("混合", "ChkCheckReportModeEnum_1", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    ChkCheckReportModeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getMode() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
