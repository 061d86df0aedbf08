package kd.fi.bcm.common.enums;

/**
 * Origin of an adjustment bill header (bcm_rptadjust.entrysource): a source bill, a shared
 * (split) bill, or the linkage bill of either.
 */
public enum ElimHeaderSourceEnum {
    SOURCE("0", new MultiLangEnumBridge("源分录", "ElimHeaderSourceEnum_0", "fi-bcm-common")),
    SHARE("1", new MultiLangEnumBridge("分摊分录", "ElimHeaderSourceEnum_1", "fi-bcm-common")),
    SOURCE_LINKAGE("2", new MultiLangEnumBridge("源分录联动", "ElimHeaderSourceEnum_2", "fi-bcm-common")),
    SHARE_LINKAGE("3", new MultiLangEnumBridge("分摊分录联动", "ElimHeaderSourceEnum_3", "fi-bcm-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    ElimHeaderSourceEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
